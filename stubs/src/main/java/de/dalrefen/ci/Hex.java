// Stand-in for the maker's certificate library (de.dalrefen.ci): text helper.
package de.dalrefen.ci;

public final class Hex {

	private Hex() {
	}

	/**
	 * Replaces only the first occurrence of token, so placeholders can be filled one after the other.
	 */
	public static String replace(String s, String token, String repl) {
		int i = s.indexOf(token);
		if (i < 0) {
			return s;
		}
		return s.substring(0, i) + repl + s.substring(i + token.length());
	}
}
