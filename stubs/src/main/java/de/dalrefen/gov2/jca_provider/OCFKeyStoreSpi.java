// Stand-in for the maker's smart-card JCA provider (not available; a device): the key store
// type "OCF", the keys and certificates on the card in the virtual reader. load(null, pin) or
// load(param) with a PasswordProtection (the PIN) or CallbackHandlerProtection (asks the PIN
// with a PasswordCallback); without either the reader shows its own PIN dialog.
package de.dalrefen.gov2.jca_provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class OCFKeyStoreSpi extends KeyStoreSpi {

	private OCFCardService card;

	private KeyStore.ProtectionParameter protection;

	private KeyStore store;

	@Override
	public void engineLoad(InputStream stream, char[] pin) throws IOException {
		load(pin == null ? null : new KeyStore.PasswordProtection(pin));
	}

	@Override
	public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
		load(param == null ? null : param.getProtectionParameter());
	}

	private void load(KeyStore.ProtectionParameter protectionParameter) throws IOException {
		OCFCardService service = OCFCardReader.getInstance().getCardService();
		if (service == null) {
			throw new IOException("Keine Karte im Kartenleser (" + OCFCardReader.CARD_FILE_PROPERTY + ").");
		}
		store = service.read(protectionParameter);
		card = service;
		protection = protectionParameter;
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		try {
			if (!store.isKeyEntry(alias)) {
				return null;
			}
			Certificate certificate = store.getCertificate(alias);
			return new OCFPrivateKey(alias, certificate == null ? null : certificate.getPublicKey().getAlgorithm(),
					card, protection);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			return store.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		try {
			return store.getCertificate(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		// Gives null for every alias, even one that exists, whereas the KeyStoreSpi contract keeps
		// null for an alias that does not exist.
		return null;
	}

	@Override
	public Enumeration<String> engineAliases() {
		try {
			return store.aliases();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		try {
			return store.containsAlias(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public int engineSize() {
		try {
			return store.size();
		} catch (KeyStoreException e) {
			return 0;
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		try {
			return store.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		try {
			return store.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return store.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Die Karte kann nicht beschrieben werden.");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Die Karte kann nicht beschrieben werden.");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Die Karte kann nicht beschrieben werden.");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("Die Karte kann nicht beschrieben werden.");
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("Die Karte kann nicht beschrieben werden.");
	}
}
