/*
 * Stand-in for the maker's signature library (csl): a signing key as the library uses it, a JCA
 * private key (software or smart card) with its certificate chain. Remote keys subclass it and
 * override sign().
 */
package de.drariren.csl.uom.res;

import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A private key and its certificate chain (signer certificate first).
 */
public class PrivateKeyResource {

	private final PrivateKey privateKey;
	private final Provider provider;
	private final List<X509Certificate> certificateChain;

	/**
	 * A key whose signatures are made by the JCA provider that accepts it.
	 */
	public PrivateKeyResource(PrivateKey privateKey, List<X509Certificate> certificateChain) {
		this(privateKey, certificateChain, null);
	}

	/**
	 * A key whose signatures are made by the given provider, e.g. the provider of a key that
	 * cannot leave its smart card. A null provider lets JCA choose.
	 */
	public PrivateKeyResource(PrivateKey privateKey, List<X509Certificate> certificateChain, Provider provider) {
		this.privateKey = privateKey;
		this.provider = provider;
		this.certificateChain = certificateChain == null ? new ArrayList<>() : new ArrayList<>(certificateChain);
	}

	/**
	 * For keys held elsewhere (remote signing); such subclasses override {@link #sign}.
	 */
	protected PrivateKeyResource(List<X509Certificate> certificateChain) {
		this(null, certificateChain, null);
	}

	/**
	 * @return the signer certificate; its certificate() is null when the key has none
	 */
	public X509CertificateImpl getCertificate() {
		return new X509CertificateImpl(certificateChain.isEmpty() ? null : certificateChain.get(0));
	}

	public List<X509Certificate> getCertificateChain() {
		return Collections.unmodifiableList(certificateChain);
	}

	/**
	 * Signs data with this key.
	 *
	 * @param jcaAlgorithm JCA signature name, e.g. "SHA256withRSA"; ECDSA signatures are DER encoded
	 * @param data the data to be signed (it is hashed by the signature algorithm)
	 * @return the signature value
	 * @throws CoreException on any failure; the cause chain keeps the provider's exception
	 */
	public byte[] sign(String jcaAlgorithm, byte[] data) throws CoreException {
		if (privateKey == null) {
			throw new CoreException("no private key available for " + jcaAlgorithm);
		}
		try {
			Signature signature = provider == null ? Signature.getInstance(jcaAlgorithm)
					: Signature.getInstance(jcaAlgorithm, provider);
			signature.initSign(privateKey);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CoreException("signature creation failed: " + e.getMessage(), e);
		}
	}
}
