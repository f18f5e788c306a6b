// Stand-in for the maker's smart-card JCA provider (not available; a device): the provider "OCF"
// with one virtual card reader whose card is a PKCS#12 file (see OCFCardReader). It offers the
// key store type "OCF" (the keys on the card), and signatures and RSA decryption with those keys.
package de.dalrefen.gov2.jca_provider;

import java.security.Provider;
import java.util.List;
import java.util.Map;

public class OCFProvider extends Provider {

	private static final long serialVersionUID = 1L;

	private static final String[] DIGESTS = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};

	private static final String[] SCHEMES = {"RSA", "RSAandMGF1", "ECDSA", "CVC-ECDSA", "PLAIN-ECDSA"};

	public OCFProvider() {
		super("OCF", "1.0", "OCF stand-in: virtual card reader with a PKCS#12 file as card");
		// Only card keys: for every other key the JCA picks the next provider.
		Map<String, String> cardKeys = Map.of("SupportedKeyClasses", OCFPrivateKey.class.getName());
		putService(new Service(this, "KeyStore", "OCF", OCFKeyStoreSpi.class.getName(), null, null));
		putService(new Service(this, "Cipher", "RSA", OCFCipherSpi.class.getName(), null, cardKeys));
		for (String digest : DIGESTS) {
			for (String scheme : SCHEMES) {
				putService(new SignatureService(this, digest + "with" + scheme, cardKeys));
			}
		}
		putService(new SignatureService(this, "RSASSA-PSS", cardKeys));
	}

	public String getComponentName() {
		return "OCF-Provider (Stand-in, virtueller Kartenleser)";
	}

	public String getComponentVersion() {
		return getVersionStr();
	}

	/**
	 * Die Kartenleser; der Stand-in hat genau einen.
	 */
	public List<OCFCardReader> getCardReaders() {
		return List.of(OCFCardReader.getInstance());
	}

	/** A signature service whose implementation knows its algorithm name. */
	private static final class SignatureService extends Service {

		SignatureService(Provider provider, String algorithm, Map<String, String> attributes) {
			super(provider, "Signature", algorithm, OCFSignatureSpi.class.getName(), null, attributes);
		}

		@Override
		public Object newInstance(Object constructorParameter) {
			return new OCFSignatureSpi(getAlgorithm());
		}
	}
}
