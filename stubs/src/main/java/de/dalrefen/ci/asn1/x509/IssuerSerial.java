// Stand-in for the maker's certificate library (de.dalrefen.ci): issuer and serial number of a base certificate.
package de.dalrefen.ci.asn1.x509;

public class IssuerSerial implements Subject {

	private final Name issuer;
	private final CertificateSerialNumber serial;

	IssuerSerial(org.bouncycastle.asn1.x509.IssuerSerial is) {
		issuer = Name.of(is.getIssuer());
		serial = new CertificateSerialNumber(is.getSerial().getValue());
	}

	/**
	 * The display name of the base certificate's issuer.
	 */
	@Override
	public String getDisplayName() {
		return issuer.getDisplayName();
	}

	public CertificateSerialNumber getSerialnumber() {
		return serial;
	}
}
