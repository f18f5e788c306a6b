// Stand-in for the maker's smart-card JCA provider (not available; a device): signing with a
// card key. The data is collected; on sign() the PIN is verified and the card's software key
// signs it with the same algorithm from the next provider that has it.
package de.dalrefen.gov2.jca_provider;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

public class OCFSignatureSpi extends SignatureSpi {

	private final String algorithm;

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	private OCFPrivateKey key;

	private AlgorithmParameterSpec params;

	OCFSignatureSpi(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (!(privateKey instanceof OCFPrivateKey)) {
			throw new InvalidKeyException("not a card key");
		}
		key = (OCFPrivateKey) privateKey;
		data.reset();
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException("the card only signs");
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
			PrivateKey softwareKey = key.unlock();
			Signature signature = Signature.getInstance(algorithm);
			if (params != null) {
				signature.setParameter(params);
			}
			signature.initSign(softwareKey);
			signature.update(data.toByteArray());
			return signature.sign();
		} catch (GeneralSecurityException e) {
			if (e instanceof SignatureException) {
				throw (SignatureException) e;
			}
			throw new SignatureException(e.getMessage(), e);
		} finally {
			data.reset();
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException("the card only signs");
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec spec) {
		// Takes any spec without a check. An unfit spec therefore fails only in sign(), wrapped in
		// a SignatureException, whereas JCA providers reject it in setParameter with an
		// InvalidAlgorithmParameterException.
		params = spec;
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
