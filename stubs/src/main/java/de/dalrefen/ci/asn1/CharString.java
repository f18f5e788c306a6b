// Stand-in for the maker's certificate library (de.dalrefen.ci): an ASN.1 character string.
package de.dalrefen.ci.asn1;

public class CharString {

	private final String value;

	public CharString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
