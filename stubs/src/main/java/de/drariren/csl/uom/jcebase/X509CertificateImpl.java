/*
 * Stand-in for the maker's signature library (csl): a certificate handle as the library hands it
 * out (key resources, validation results), wrapping a JCA X509Certificate.
 */
package de.drariren.csl.uom.jcebase;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Wraps a JCA certificate; the wrapped certificate may be null (a key without certificate).
 */
public class X509CertificateImpl {

	private final X509Certificate certificate;

	public X509CertificateImpl(X509Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * @return the wrapped certificate, or null when there is none
	 */
	public X509Certificate certificate() {
		return certificate;
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return certificate.getEncoded();
	}

	public X500Principal getSubjectX500Principal() {
		return certificate.getSubjectX500Principal();
	}
}
