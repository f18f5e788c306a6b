package de.dalrefen.ecard.client.model.keyprovider;

import de.drariren.csl.uom.res.PrivateKeyResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keys of a software key store (PKCS#12, .p12 / .pfx). All private keys of the store are read
 * with the password of the store when it is loaded; the password is not kept.
 */
public class SoftwareKey implements KeyProvider {

	private static final Logger LOG = LogManager.getLogger(SoftwareKey.class);

	private final File keyStoreFile;

	private final Map<String, PrivateKey> keys = new LinkedHashMap<>();

	private final Map<String, List<X509Certificate>> chains = new LinkedHashMap<>();

	private String selectedAlias;

	/**
	 * Loads the key store. With exactly one key it is selected at once.
	 *
	 * @throws IOException if the file cannot be read or the password is wrong (the cause is then
	 *         an UnrecoverableKeyException)
	 * @throws GeneralSecurityException if a key cannot be read
	 */
	public SoftwareKey(File keyStoreFile, char[] password) throws IOException, GeneralSecurityException {
		this.keyStoreFile = keyStoreFile.getAbsoluteFile();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password);
		}
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (!keyStore.isKeyEntry(alias)) {
				continue;
			}
			PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
			Certificate[] chain = keyStore.getCertificateChain(alias);
			List<X509Certificate> certificates = new ArrayList<>();
			if (chain != null) {
				for (Certificate certificate : chain) {
					if (certificate instanceof X509Certificate) {
						certificates.add((X509Certificate) certificate);
					}
				}
			}
			keys.put(alias, key);
			chains.put(alias, certificates);
		}
		LOG.info("key store {}: keys {}", this.keyStoreFile, keys.keySet());
		if (keys.size() == 1) {
			selectedAlias = keys.keySet().iterator().next();
		}
	}

	/**
	 * @return the key store file
	 */
	public File getKeyStoreFile() {
		return keyStoreFile;
	}

	@Override
	public List<String> getAliases() {
		return Collections.unmodifiableList(new ArrayList<>(keys.keySet()));
	}

	@Override
	public String getSelectedAlias() {
		return selectedAlias;
	}

	@Override
	public void setSelectedAlias(String alias) {
		if (alias == null || keys.containsKey(alias)) {
			selectedAlias = alias;
		}
	}

	@Override
	public String getDefaultAlias() {
		return keys.isEmpty() ? null : keys.keySet().iterator().next();
	}

	private String aliasInUse() {
		return selectedAlias != null ? selectedAlias : getDefaultAlias();
	}

	@Override
	public X509Certificate getCertificate(String alias) {
		List<X509Certificate> chain = alias == null ? null : chains.get(alias);
		return chain == null || chain.isEmpty() ? null : chain.get(0);
	}

	@Override
	public X509Certificate getCertificate() {
		return getCertificate(aliasInUse());
	}

	@Override
	public PrivateKey getKey() {
		String alias = aliasInUse();
		return alias == null ? null : keys.get(alias);
	}

	@Override
	public PrivateKeyResource getPrivateKeyResourceImpl() {
		String alias = aliasInUse();
		List<X509Certificate> chain = alias == null ? null : chains.get(alias);
		return new PrivateKeyResource(getKey(), chain);
	}

	/**
	 * @return SHA256withRSA, SHA256withECDSA (EC keys) or SHA256with&lt;key algorithm&gt;
	 */
	@Override
	public String getSignatureAlgorithm() {
		PrivateKey key = getKey();
		if (key == null) {
			return null;
		}
		String algorithm = key.getAlgorithm();
		if (Arrays.asList("EC", "ECDSA").contains(algorithm)) {
			return "SHA256withECDSA";
		}
		return "SHA256with" + algorithm;
	}

	@Override
	public String toString() {
		return keyStoreFile.getName() + (selectedAlias != null ? " (" + getDisplayName(selectedAlias) + ")" : "");
	}
}
