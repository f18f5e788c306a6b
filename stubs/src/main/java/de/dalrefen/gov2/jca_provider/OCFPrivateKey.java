// Stand-in for the maker's smart-card JCA provider (not available; a device): a private key on
// the card. It cannot be exported; the OCF signature and cipher use it after the PIN.
package de.dalrefen.gov2.jca_provider;

import java.security.KeyStore;
import java.security.PrivateKey;

public class OCFPrivateKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private final String alias;

	private final String algorithm;

	private final transient OCFCardService cardService;

	/** How the PIN is given: as loaded into the OCF key store. */
	private final transient KeyStore.ProtectionParameter protection;

	OCFPrivateKey(String alias, String algorithm, OCFCardService cardService,
			KeyStore.ProtectionParameter protection) {
		this.alias = alias;
		this.algorithm = algorithm;
		this.cardService = cardService;
		this.protection = protection;
	}

	public OCFCardService getCardService() {
		return cardService;
	}

	/** The software key behind the card key, after the PIN. */
	PrivateKey unlock() throws java.security.SignatureException {
		return cardService.unlock(alias, protection);
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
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
