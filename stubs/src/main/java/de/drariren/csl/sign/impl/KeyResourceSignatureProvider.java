/*
 * Stand-in for the maker's signature library (csl): a small JCA provider that routes the JDK's XML
 * signature (JSR 105) to a library key resource, so smart-card and remote keys sign XML too.
 */
package de.drariren.csl.sign.impl;

import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.res.PrivateKeyResource;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPublicKey;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;

/**
 * Provider whose signatures are made by {@link PrivateKeyResource#sign(String, byte[])}. It
 * accepts only keys made by {@link #keyFor(PrivateKeyResource)}. For ECDSA it also offers the
 * "...inP1363Format" names (plain r||s), which XML signatures use.
 */
final class KeyResourceSignatureProvider extends Provider {

	private static final long serialVersionUID = 1L;

	private static final String P1363 = "inP1363Format";

	/**
	 * @param algorithms the JCA signature names to offer
	 */
	KeyResourceSignatureProvider(Collection<String> algorithms) {
		super("CSLKeyResource", "1.0", "signatures with key resources of the signature library");
		for (String algorithm : algorithms) {
			putService(new KeyResourceService(this, algorithm));
			if (algorithm.endsWith("withECDSA")) {
				putService(new KeyResourceService(this, algorithm + P1363));
			}
		}
	}

	/**
	 * @return a private key handle for the resource, usable with this provider only
	 */
	static PrivateKey keyFor(PrivateKeyResource resource) {
		return new KeyResourceKey(resource);
	}

	private static final class KeyResourceService extends Service {

		KeyResourceService(Provider provider, String algorithm) {
			super(provider, "Signature", algorithm, KeyResourceSignatureSpi.class.getName(), null, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) {
			return new KeyResourceSignatureSpi(getAlgorithm());
		}
	}

	private static final class KeyResourceKey implements PrivateKey {

		private static final long serialVersionUID = 1L;

		private final transient PrivateKeyResource resource;

		KeyResourceKey(PrivateKeyResource resource) {
			this.resource = resource;
		}

		@Override
		public String getAlgorithm() {
			return resource.getCertificate().certificate().getPublicKey().getAlgorithm();
		}

		@Override
		public String getFormat() {
			return null;
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}
	}

	private static final class KeyResourceSignatureSpi extends SignatureSpi {

		private final String algorithm;
		private final boolean plainFormat;
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		private PrivateKeyResource resource;

		KeyResourceSignatureSpi(String algorithm) {
			this.plainFormat = algorithm.endsWith(P1363);
			this.algorithm = plainFormat ? algorithm.substring(0, algorithm.length() - P1363.length()) : algorithm;
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			if (!(privateKey instanceof KeyResourceKey)) {
				throw new InvalidKeyException("not a key resource");
			}
			resource = ((KeyResourceKey) privateKey).resource;
			data.reset();
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			throw new InvalidKeyException("key resources only sign");
		}

		@Override
		protected void engineUpdate(byte b) {
			data.write(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			data.write(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			try {
				byte[] signature = resource.sign(algorithm, data.toByteArray());
				return plainFormat ? toPlain(signature) : signature;
			} catch (CoreException e) {
				throw new SignatureException(e.getMessage(), e);
			} finally {
				data.reset();
			}
		}

		/**
		 * DER SEQUENCE { r, s } to r||s, each as long as the curve order.
		 */
		private byte[] toPlain(byte[] der) throws SignatureException {
			PublicKey publicKey = resource.getCertificate().certificate().getPublicKey();
			if (!(publicKey instanceof ECPublicKey)) {
				throw new SignatureException("ECDSA signature without EC certificate");
			}
			int length = (((ECPublicKey) publicKey).getParams().getOrder().bitLength() + 7) / 8;
			ASN1Sequence sequence = ASN1Sequence.getInstance(der);
			BigInteger r = ASN1Integer.getInstance(sequence.getObjectAt(0)).getPositiveValue();
			BigInteger s = ASN1Integer.getInstance(sequence.getObjectAt(1)).getPositiveValue();
			byte[] plain = new byte[2 * length];
			System.arraycopy(BigIntegers.asUnsignedByteArray(length, r), 0, plain, 0, length);
			System.arraycopy(BigIntegers.asUnsignedByteArray(length, s), 0, plain, length, length);
			return plain;
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("key resources only sign");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException(param);
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException(param);
		}
	}
}
