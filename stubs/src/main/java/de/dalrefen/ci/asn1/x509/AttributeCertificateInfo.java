// Stand-in for the maker's certificate library (de.dalrefen.ci): the signed part of an attribute certificate.
package de.dalrefen.ci.asn1.x509;

import org.bouncycastle.asn1.x509.Holder;

public class AttributeCertificateInfo {

	private final Subject subject;

	AttributeCertificateInfo(org.bouncycastle.asn1.x509.AttributeCertificateInfo info) {
		Holder holder = info.getHolder();
		subject = holder.getBaseCertificateID() != null ? new IssuerSerial(holder.getBaseCertificateID())
				: Name.of(holder.getEntityName());
	}

	/**
	 * The holder: issuer and serial of its base certificate, else its name.
	 */
	public Subject getSubject() {
		return subject;
	}
}
