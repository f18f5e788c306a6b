// Stand-in for the maker's certificate library (de.dalrefen.ci): a certificate extension; the kinds the program reads are subclasses in asn1.x509.ext.
package de.dalrefen.ci.asn1.x509;

public class Extension {

	protected Extension() {
	}
}
