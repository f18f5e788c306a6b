package de.dalrefen.ecard.client;

import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.model.Document;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * Small static helpers used across the program.
 */
public final class Utils {

	private static final Logger LOG = LogManager.getLogger(Utils.class);

	/**
	 * Compared against the lower-cased text after the last dot.
	 */
	private static final String[] FILE_EXTENSION_PKCS7 = {"p7", "p7s", "p7m", "pkcs7"};

	/**
	 * Results of isEncrypted, keyed by path; an entry is valid while size and date of the file stay
	 * the same. The table renderers ask on every paint.
	 */
	private static final Map<String, long[]> ENCRYPTED_CACHE = new ConcurrentHashMap<>();

	private Utils() {
	}

	/**
	 * @return the process shown at the moment, or null if none is known yet
	 */
	public static ProcessName getActiveProcess() {
		if (Document.getInstance().getProcessFactory().getProcessChoose() == null) {
			return null;
		}
		return Document.getInstance().getProcessFactory().getProcessChoose().getActiveProcess();
	}

	public static boolean notEmpty(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * @return true if the name ends in a CMS (PKCS#7) extension, case ignored
	 */
	public static boolean isCMSFile(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		String value = fileName.toLowerCase(Locale.ROOT);
		String suffix = value.substring(value.lastIndexOf('.') + 1);
		for (String extension : FILE_EXTENSION_PKCS7) {
			if (extension.equals(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the file is a PDF that needs a password to be opened or is encrypted
	 */
	public static boolean isEncrypted(File file) {
		if (file == null || !file.isFile() || !file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
			return false;
		}
		String key = file.getAbsolutePath();
		long[] cached = ENCRYPTED_CACHE.get(key);
		if (cached != null && cached[0] == file.length() && cached[1] == file.lastModified()) {
			return cached[2] == 1;
		}
		boolean encrypted;
		try (PDDocument document = PDDocument.load(file)) {
			encrypted = document.isEncrypted();
		} catch (InvalidPasswordException e) {
			encrypted = true;
		} catch (IOException e) {
			LOG.debug("pdf not readable: {}", file, e);
			encrypted = false;
		}
		ENCRYPTED_CACHE.put(key, new long[] {file.length(), file.lastModified(), encrypted ? 1 : 0});
		return encrypted;
	}

	/**
	 * @return true if the folder exists and this program may write into it
	 */
	public static boolean canWrite(String folder) {
		if (!notEmpty(folder)) {
			return false;
		}
		File dir = new File(folder);
		return dir.isDirectory() && Files.isWritable(dir.toPath());
	}

	/**
	 * Closes the object if it can be closed; errors are only logged.
	 */
	public static void closeStream(Object stream) {
		if (stream instanceof AutoCloseable) {
			try {
				((AutoCloseable) stream).close();
			} catch (Exception e) {
				LOG.debug("close failed", e);
			}
		}
	}

	/**
	 * @return the SHA-256 digest of the file content, or null if the file cannot be read
	 */
	public static byte[] createSHA256Hash(File file) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			return digest.digest();
		} catch (IOException | NoSuchAlgorithmException e) {
			LOG.warn("no hash for {}: {}", file, e.getMessage());
			return null;
		}
	}

	/**
	 * Opens the file with the program the desktop has for its type.
	 */
	public static void openFile(File file) throws IOException {
		if (file == null || !file.exists()) {
			throw new IOException("file not found: " + file);
		}
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			throw new IOException("opening files is not supported on this desktop");
		}
		Desktop.getDesktop().open(file);
	}

	/**
	 * Sends a mail with the file attached. The SMTP server is taken from the system properties
	 * mail.smtp.host and mail.smtp.port (default localhost:25), the sender from mail.from.
	 */
	public static void sendMail(String recipient, String subject, String body, File attachment)
			throws MessagingException, IOException {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
		props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		String from = System.getProperty("mail.from");
		if (notEmpty(from)) {
			message.setFrom(new InternetAddress(from));
		} else {
			message.setFrom();
		}
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());

		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		multipart.addBodyPart(text);
		if (attachment != null) {
			if (!attachment.isFile()) {
				throw new IOException("attachment not found: " + attachment);
			}
			MimeBodyPart filePart = new MimeBodyPart();
			filePart.setDataHandler(new DataHandler(new FileDataSource(attachment)));
			filePart.setFileName(attachment.getName());
			multipart.addBodyPart(filePart);
		}
		message.setContent(multipart);
		Transport.send(message);
		LOG.info("mail sent to {}", recipient);
	}
}
