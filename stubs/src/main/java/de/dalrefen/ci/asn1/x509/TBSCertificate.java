// Stand-in for the maker's certificate library (de.dalrefen.ci): the signed part of an X.509 certificate.
package de.dalrefen.ci.asn1.x509;

public class TBSCertificate {

	private final Validity validity;

	TBSCertificate(org.bouncycastle.asn1.x509.TBSCertificate tbs) {
		validity = new Validity(new Time(tbs.getEndDate().toASN1Primitive()));
	}

	public Validity getValidity() {
		return validity;
	}
}
