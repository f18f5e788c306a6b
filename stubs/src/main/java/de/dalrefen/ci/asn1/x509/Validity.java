// Stand-in for the maker's certificate library (de.dalrefen.ci): the validity of an X.509 certificate.
package de.dalrefen.ci.asn1.x509;

public class Validity {

	private final Time notAfter;

	Validity(Time notAfter) {
		this.notAfter = notAfter;
	}

	public Time getNotAfterTime() {
		return notAfter;
	}
}
