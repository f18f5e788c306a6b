// Stand-in for the maker's smart-card JCA provider (not available; a device): the card in the
// virtual reader, a PKCS#12 file. It keeps the PIN retry counter and the card transaction, and
// gives out the private key of an alias once the PIN (the file's password) is right.
package de.dalrefen.gov2.jca_provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class OCFCardService {

	private static final Provider BC = new BouncyCastleProvider();

	private static final int MAX_RETRIES = 3;

	private final File file;

	private final ReentrantLock lock = new ReentrantLock();

	private int retries = MAX_RETRIES;

	/** PIN verified in the running transaction; asked again after endTransaction. */
	private char[] transactionPin;

	private KeyStore store;

	OCFCardService(File file) {
		this.file = file;
	}

	File getFile() {
		return file;
	}

	/**
	 * Beginnt eine Kartentransaktion (exklusiver Zugriff, die PIN wird nur einmal abgefragt).
	 *
	 * @return true, wenn dieser Aufruf die Transaktion begonnen hat; false, wenn sie schon lief
	 */
	public boolean beginTransaction() {
		if (lock.isHeldByCurrentThread()) {
			return false;
		}
		lock.lock();
		return true;
	}

	/**
	 * Beendet die Transaktion, wenn {@code started} true ist (das Ergebnis von beginTransaction).
	 */
	public void endTransaction(boolean started) {
		if (started && lock.isHeldByCurrentThread()) {
			clearTransactionPin();
			lock.unlock();
		}
	}

	/**
	 * Reads the card. Without the PIN only certificates stored unencrypted can be read; if no key
	 * with a certificate is readable, the PIN is asked.
	 */
	KeyStore read(KeyStore.ProtectionParameter protection) throws IOException {
		lock.lock();
		try {
			if (store == null || !hasKeyWithCertificate(store)) {
				KeyStore plain = load(null);
				if (hasKeyWithCertificate(plain)) {
					store = plain;
				} else {
					checkRetries();
					char[] pin = askPin(protection, "PIN zum Lesen der Karte");
					try {
						store = load(pin);
						retries = MAX_RETRIES;
					} catch (IOException e) {
						if (e.getCause() instanceof UnrecoverableKeyException) {
							wrongPin();
						}
						throw e;
					}
				}
			}
			if (!hasKey(store)) {
				throw new SignatureNotYetInitializedException("Die Karte enthält keinen Signaturschlüssel.");
			}
			return store;
		} catch (SignaturePinRelatedException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Verifies the PIN and gives the private key of the alias.
	 */
	PrivateKey unlock(String alias, KeyStore.ProtectionParameter protection) throws SignatureException {
		lock.lock();
		try {
			checkRetries();
			char[] pin = transactionPin != null ? transactionPin
					: askPin(protection, "PIN der Karte (noch " + retries + " Versuche)");
			try {
				PrivateKey key = (PrivateKey) load(pin).getKey(alias, pin);
				retries = MAX_RETRIES;
				if (lock.getHoldCount() > 1 && transactionPin == null) {
					transactionPin = pin;
				}
				return key;
			} catch (UnrecoverableKeyException e) {
				clearTransactionPin();
				wrongPin();
				return null;
			} catch (IOException e) {
				if (!(e.getCause() instanceof UnrecoverableKeyException)) {
					throw new SignatureException(e.getMessage(), e);
				}
				clearTransactionPin();
				wrongPin();
				return null;
			} catch (GeneralSecurityException e) {
				throw new SignatureException(e.getMessage(), e);
			}
		} finally {
			lock.unlock();
		}
	}

	private KeyStore load(char[] pin) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// without the PIN only the plain certificates can be read; with it, BouncyCastle's store
			// reads every PKCS#12 encryption, whichever provider comes first
			KeyStore ks = pin == null ? KeyStore.getInstance("PKCS12", "SUN") : KeyStore.getInstance("PKCS12", BC);
			ks.load(in, pin);
			return ks;
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static boolean hasKey(KeyStore ks) throws IOException {
		try {
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					return true;
				}
			}
			return false;
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static boolean hasKeyWithCertificate(KeyStore ks) throws IOException {
		try {
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias) && ks.getCertificate(alias) != null) {
					return true;
				}
			}
			return false;
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private void checkRetries() throws SignatureRetryCounterExpiredException {
		if (retries <= 0) {
			throw new SignatureRetryCounterExpiredException("Der PIN-Fehlbedienungszähler ist abgelaufen.");
		}
	}

	private void wrongPin() throws SignaturePinRelatedException {
		retries--;
		checkRetries();
		throw new SignatureWrongPINException("Falsche PIN (noch " + retries + " Versuche).");
	}

	private void clearTransactionPin() {
		if (transactionPin != null) {
			Arrays.fill(transactionPin, ' ');
			transactionPin = null;
		}
	}

	/**
	 * The PIN from the caller's protection: a fixed PIN (PasswordProtection), a callback
	 * (CallbackHandlerProtection, PasswordCallback), or else the reader's own PIN dialog.
	 */
	private static char[] askPin(KeyStore.ProtectionParameter protection, String prompt)
			throws SignaturePINInputCancelledException {
		char[] pin = null;
		if (protection instanceof KeyStore.PasswordProtection) {
			char[] fixed = ((KeyStore.PasswordProtection) protection).getPassword();
			pin = fixed == null ? null : fixed.clone();
		} else if (protection instanceof KeyStore.CallbackHandlerProtection) {
			PasswordCallback callback = new PasswordCallback(prompt + ": ", false);
			try {
				((KeyStore.CallbackHandlerProtection) protection).getCallbackHandler().handle(new Callback[] {callback});
			} catch (IOException | UnsupportedCallbackException e) {
				SignaturePINInputCancelledException c = new SignaturePINInputCancelledException(e.getMessage());
				c.initCause(e);
				throw c;
			}
			pin = callback.getPassword();
		} else {
			pin = showPinDialog(prompt);
		}
		if (pin == null) {
			throw new SignaturePINInputCancelledException("Die PIN-Eingabe wurde abgebrochen.");
		}
		return pin;
	}

	private static char[] showPinDialog(String prompt) {
		if (java.awt.GraphicsEnvironment.isHeadless()) {
			return null;
		}
		JPasswordField field = new JPasswordField(12);
		int[] answer = {JOptionPane.CANCEL_OPTION};
		Runnable dialog = () -> answer[0] = JOptionPane.showConfirmDialog(null, new Object[] {prompt, field},
				"PIN-Eingabe", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				dialog.run();
			} else {
				SwingUtilities.invokeAndWait(dialog);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (InvocationTargetException e) {
			return null;
		}
		return answer[0] == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}
}
