package de.dalrefen.ecard.client.model.keyprovider;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.dialog.CardConnectWaitWindow;
import de.dalrefen.ecard.client.gui.dialog.ErrorDialog;
import de.dalrefen.ecard.client.model.CardReader;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.res.PrivateKeyResource;
import de.dalrefen.gov2.jca_provider.OCFCardReader;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.dalrefen.gov2.jca_provider.SignatureNotYetInitializedException;
import de.dalrefen.gov2.jca_provider.SignaturePINInputCancelledException;
import de.dalrefen.gov2.jca_provider.SignatureRetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.SignatureWrongPINException;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keys on the smart card in a card reader, read through the JCA provider "OCF" (key store type
 * "OCF"). The private keys stay on the card: the card asks for its PIN when it signs or decrypts.
 */
public class CardKey implements KeyProvider {

	private static final Logger LOG = LogManager.getLogger(CardKey.class);

	private static final String PROVIDER_NAME = "OCF";

	private final CardReader cardReader;

	private final KeyStore keyStore;

	private final List<String> aliases = new ArrayList<>();

	private final Map<String, PrivateKey> keys = new HashMap<>();

	private String selectedAlias;

	/**
	 * Reads the keys and certificates of the card in the reader. With exactly one key it is
	 * selected at once.
	 *
	 * @throws IOException if the card cannot be read (a PIN error is in the cause chain)
	 * @throws GeneralSecurityException if the provider "OCF" is missing
	 */
	public CardKey(CardReader cardReader) throws IOException, GeneralSecurityException {
		this.cardReader = cardReader;
		Provider provider = Security.getProvider(PROVIDER_NAME);
		keyStore = provider != null ? KeyStore.getInstance(PROVIDER_NAME, provider) : KeyStore.getInstance(PROVIDER_NAME);
		// Without a PIN here: the card reader asks for it itself when it needs it.
		keyStore.load(null, null);
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate) {
				aliases.add(alias);
			}
		}
		LOG.info("card {} in {}: keys {}", cardReader.getCardSerialNumber(), cardReader.getName(), aliases);
		if (aliases.size() == 1) {
			selectedAlias = aliases.get(0);
		}
	}

	/**
	 * @return the card readers of the provider "OCF", each with the serial number of its card
	 *         (null without a card); empty if the provider is missing
	 */
	public static List<CardReader> getCardReaders() {
		List<CardReader> readers = new ArrayList<>();
		Provider provider = Security.getProvider(PROVIDER_NAME);
		if (provider instanceof OCFProvider) {
			for (OCFCardReader reader : ((OCFProvider) provider).getCardReaders()) {
				readers.add(new CardReader(reader.getName(), reader.isCardPresent() ? reader.getCardSerialNumber() : null));
			}
		} else {
			LOG.warn("security provider {} not found", PROVIDER_NAME);
		}
		return readers;
	}

	/**
	 * @return a line on the card readers for the key views: each reader with the serial number of
	 *         its card
	 */
	public static String getCardReaderText() {
		List<String> texts = new ArrayList<>();
		for (CardReader reader : getCardReaders()) {
			texts.add(MessageFormat.format(Messages.getString(reader.getCardSerialNumber() != null
					? "keyprovider.card.reader" : "keyprovider.card.reader.empty"), reader.getName(),
					reader.getCardSerialNumber()));
		}
		return texts.isEmpty() ? Messages.getString("dialog.ifd.none.message") : String.join(", ", texts);
	}

	/**
	 * Reads the card in the named reader while a wait window is shown; with several keys on the
	 * card the user picks one. Errors are shown to the user; a cancelled PIN entry is not.
	 *
	 * @return the keys of the card, or null
	 */
	public static CardKey connect(Component parent, String terminalName) {
		CardReader cardReader = null;
		for (CardReader reader : getCardReaders()) {
			if (reader.getName().equals(terminalName)) {
				cardReader = reader;
			}
		}
		if (cardReader == null || cardReader.getCardSerialNumber() == null) {
			ErrorDialog.showDialog(parent, "card.nocard",
					MessageFormat.format(Messages.getString("dialog.card.nocard.message"), terminalName), null);
			return null;
		}
		CardConnectWaitWindow waitWindow = new CardConnectWaitWindow(parent);
		waitWindow.showWindow();
		try {
			CardKey cardKey = new CardKey(cardReader);
			if (cardKey.getAliases().isEmpty()) {
				showError(parent, ErrorCode.CARD_NOT_YET_INITIALIZED);
				return null;
			}
			if (cardKey.getSelectedAlias() == null) {
				waitWindow.closeWindow();
				Object alias = JOptionPane.showInputDialog(parent, Messages.getString("dialog.card.alias.message"),
						Messages.getString("dialog.card.alias.title"), JOptionPane.QUESTION_MESSAGE, null,
						cardKey.getAliases().toArray(), cardKey.getDefaultAlias());
				if (alias == null) {
					return null;
				}
				cardKey.setSelectedAlias(alias.toString());
			}
			return cardKey;
		} catch (IOException | GeneralSecurityException e) {
			LOG.warn("card in {} not read: {}", terminalName, e.toString());
			ErrorCode errorCode = getPinErrorCode(e);
			if (errorCode == null) {
				ErrorDialog.showDialog(parent, "card.failure", e.getMessage());
			} else if (errorCode != ErrorCode.PIN_INPUT_CANCEL) {
				showError(parent, errorCode);
			}
			return null;
		} finally {
			waitWindow.closeWindow();
		}
	}

	/**
	 * @return the error code of the first PIN error in the cause chain, or null if there is none
	 */
	public static ErrorCode getPinErrorCode(Throwable throwable) {
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			if (t instanceof SignaturePINInputCancelledException) {
				return ErrorCode.PIN_INPUT_CANCEL;
			} else if (t instanceof SignatureWrongPINException) {
				return ErrorCode.INVALID_PIN;
			} else if (t instanceof SignatureRetryCounterExpiredException) {
				return ErrorCode.TOO_MANY_WRONG_PINS;
			} else if (t instanceof SignatureNotYetInitializedException) {
				return ErrorCode.CARD_NOT_YET_INITIALIZED;
			}
		}
		return null;
	}

	private static void showError(Component parent, ErrorCode errorCode) {
		final Runnable dialog = () -> JOptionPane.showMessageDialog(parent, errorCode.getDescription(),
				Messages.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE);
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				dialog.run();
			} else {
				SwingUtilities.invokeAndWait(dialog);
			}
		} catch (InvocationTargetException e) {
			LOG.error("", e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public List<String> getAliases() {
		return Collections.unmodifiableList(aliases);
	}

	@Override
	public String getSelectedAlias() {
		return selectedAlias;
	}

	@Override
	public void setSelectedAlias(String alias) {
		if (alias == null || aliases.contains(alias)) {
			selectedAlias = alias;
		}
	}

	@Override
	public String getDefaultAlias() {
		return aliases.isEmpty() ? null : aliases.get(0);
	}

	private String aliasInUse() {
		return selectedAlias != null ? selectedAlias : getDefaultAlias();
	}

	@Override
	public X509Certificate getCertificate(String alias) {
		try {
			return alias != null && aliases.contains(alias) ? (X509Certificate) keyStore.getCertificate(alias) : null;
		} catch (GeneralSecurityException e) {
			LOG.warn("certificate {}: {}", alias, e.toString());
			return null;
		}
	}

	@Override
	public X509Certificate getCertificate() {
		return getCertificate(aliasInUse());
	}

	/**
	 * @return the card key of the selected alias (an OCFPrivateKey; it cannot leave the card)
	 */
	@Override
	public PrivateKey getKey() {
		String alias = aliasInUse();
		if (alias == null) {
			return null;
		}
		return keys.computeIfAbsent(alias, a -> {
			try {
				return (PrivateKey) keyStore.getKey(a, null);
			} catch (GeneralSecurityException e) {
				LOG.warn("key {}: {}", a, e.toString());
				return null;
			}
		});
	}

	/**
	 * The key signs through the provider of the card. A wrong PIN, a used-up retry counter or an
	 * uninitialised card is shown to the user while a process runs (the process only records it)
	 * and passed on unchanged.
	 */
	@Override
	public PrivateKeyResource getPrivateKeyResourceImpl() {
		List<X509Certificate> chain = new ArrayList<>();
		try {
			Certificate[] certificates = aliasInUse() == null ? null : keyStore.getCertificateChain(aliasInUse());
			if (certificates != null) {
				for (Certificate certificate : certificates) {
					if (certificate instanceof X509Certificate) {
						chain.add((X509Certificate) certificate);
					}
				}
			}
		} catch (GeneralSecurityException e) {
			LOG.warn("certificate chain {}: {}", aliasInUse(), e.toString());
		}
		if (chain.isEmpty() && getCertificate() != null) {
			chain.add(getCertificate());
		}
		return new PrivateKeyResource(getKey(), chain, keyStore.getProvider()) {
			@Override
			public byte[] sign(String jcaAlgorithm, byte[] data) throws CoreException {
				try {
					return super.sign(jcaAlgorithm, data);
				} catch (CoreException e) {
					ErrorCode errorCode = getPinErrorCode(e);
					if (errorCode != null && errorCode != ErrorCode.PIN_INPUT_CANCEL
							&& FrameworkState.processing.equals(Document.getInstance().getCurrentFrameworkState())) {
						showError(Document.getInstance().getFrame(), errorCode);
					}
					throw e;
				}
			}
		};
	}

	/**
	 * @return SHA256withRSA, SHA256withECDSA (EC keys) or SHA256with&lt;key algorithm&gt;
	 */
	@Override
	public String getSignatureAlgorithm() {
		PrivateKey key = getKey();
		if (key == null || key.getAlgorithm() == null) {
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
		String alias = aliasInUse();
		return MessageFormat.format(Messages.getString("keyprovider.card.entry"),
				alias != null ? getDisplayName(alias) : Messages.getString("keyprovider.card.noalias"),
				cardReader.getCardSerialNumber(), cardReader.getName());
	}
}
