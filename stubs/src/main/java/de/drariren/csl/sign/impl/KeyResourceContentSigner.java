/*
 * Stand-in for the maker's signature library (csl): lets BouncyCastle's CMS generator sign with a
 * library key resource (software, smart card or remote key).
 */
package de.drariren.csl.sign.impl;

import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.res.PrivateKeyResource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

/**
 * Content signer over {@link PrivateKeyResource#sign(String, byte[])}. Errors are thrown as
 * RuntimeOperatorException with the key's CoreException as cause.
 */
class KeyResourceContentSigner implements ContentSigner {

	private final PrivateKeyResource key;
	private final String jcaAlgorithm;
	private final AlgorithmIdentifier algorithmIdentifier;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	/**
	 * @param jcaAlgorithm JCA signature name, e.g. "SHA256withECDSA" (DER encoded ECDSA)
	 */
	KeyResourceContentSigner(PrivateKeyResource key, String jcaAlgorithm) {
		this.key = key;
		this.jcaAlgorithm = jcaAlgorithm;
		this.algorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find(jcaAlgorithm);
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	@Override
	public OutputStream getOutputStream() {
		return data;
	}

	@Override
	public byte[] getSignature() {
		try {
			return key.sign(jcaAlgorithm, data.toByteArray());
		} catch (CoreException e) {
			throw new RuntimeOperatorException(e.getMessage(), e);
		}
	}
}
