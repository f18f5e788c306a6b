// Stand-in for the maker's certificate library (de.dalrefen.ci): a structure could not be parsed.
package de.dalrefen.ci.asn1;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
