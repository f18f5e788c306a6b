// Stand-in for the maker's smart-card JCA provider (not available; a device): RSA decryption
// and key unwrapping with a card key. The data is collected; on doFinal / unwrap the PIN is
// verified and the card's software key does the work in the same transformation from the next
// provider that has it. A PIN error is the cause of the BadPaddingException thrown by doFinal or
// of the InvalidKeyException thrown by unwrap.
package de.dalrefen.gov2.jca_provider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.ShortBufferException;

public class OCFCipherSpi extends CipherSpi {

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	private String mode = "ECB";

	private String padding = "PKCS1Padding";

	private OCFPrivateKey key;

	private AlgorithmParameterSpec spec;

	private AlgorithmParameters params;

	/**
	 * A PIN error of unwrap. Callers that fall back to decrypting on the same cipher get it again
	 * from doFinal instead of a second PIN request.
	 */
	private SignaturePinRelatedException unwrapPinError;

	@Override
	protected void engineSetMode(String cipherMode) {
		mode = cipherMode;
	}

	@Override
	protected void engineSetPadding(String cipherPadding) {
		padding = cipherPadding;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		init(opmode, key, null, null);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidKeyException {
		init(opmode, key, spec, null);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException {
		init(opmode, key, null, params);
	}

	private void init(int opmode, Key cardKey, AlgorithmParameterSpec cardSpec, AlgorithmParameters cardParams)
			throws InvalidKeyException {
		if (!(cardKey instanceof OCFPrivateKey) || (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE)) {
			throw new InvalidKeyException("the card only decrypts with a card key");
		}
		if (cardKey != key) {
			unwrapPinError = null;
		}
		key = (OCFPrivateKey) cardKey;
		spec = cardSpec;
		params = cardParams;
		data.reset();
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int offset, int len) {
		data.write(input, offset, len);
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) {
		data.write(input, offset, len);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int offset, int len) throws BadPaddingException {
		if (input != null) {
			data.write(input, offset, len);
		}
		try {
			return delegate(Cipher.DECRYPT_MODE).doFinal(data.toByteArray());
		} catch (GeneralSecurityException e) {
			if (e instanceof BadPaddingException) {
				throw (BadPaddingException) e;
			}
			BadPaddingException bpe = new BadPaddingException(e.getMessage());
			bpe.initCause(e);
			throw bpe;
		} finally {
			data.reset();
		}
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		try {
			return delegate(Cipher.UNWRAP_MODE).unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	/** Verifies the PIN and gives the cipher of the card's software key. */
	private Cipher delegate(int opmode) throws GeneralSecurityException {
		if (unwrapPinError != null) {
			SignaturePinRelatedException e = unwrapPinError;
			unwrapPinError = null;
			throw e;
		}
		Key softwareKey;
		try {
			softwareKey = key.unlock();
		} catch (SignaturePinRelatedException e) {
			if (opmode == Cipher.UNWRAP_MODE) {
				unwrapPinError = e;
			}
			throw e;
		}
		Cipher delegate = Cipher.getInstance("RSA/" + mode + "/" + padding);
		if (params != null) {
			delegate.init(opmode, softwareKey, params);
		} else {
			delegate.init(opmode, softwareKey, spec);
		}
		return delegate;
	}

	@Override
	protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
			throws ShortBufferException, BadPaddingException {
		byte[] result = engineDoFinal(input, offset, len);
		if (output.length - outputOffset < result.length) {
			throw new ShortBufferException();
		}
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return data.size() + inputLen;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return params;
	}
}
