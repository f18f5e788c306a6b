/*
 * Stand-in for the maker's signature library (csl): the signing-certificate property (CAdES ESS
 * signing-certificate-v2, XAdES SigningCertificateV2).
 */
package de.drariren.csl.uom.sign.props;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * References the signer certificate (and optionally more) by digest and issuer/serial.
 */
public class SigningCertificate implements SignatureProperty {

	private String digestAlgorithmURI;
	private final List<X509Certificate> certificates = new ArrayList<>();

	/**
	 * @param digestAlgorithmURI XML URI of the digest used for the certificate hashes
	 */
	public void setDigestAlgorithmURI(String digestAlgorithmURI) {
		this.digestAlgorithmURI = digestAlgorithmURI;
	}

	public String getDigestAlgorithmURI() {
		return digestAlgorithmURI;
	}

	public void addCertificate(X509Certificate certificate) {
		certificates.add(certificate);
	}

	public List<X509Certificate> getCertificates() {
		return Collections.unmodifiableList(certificates);
	}
}
