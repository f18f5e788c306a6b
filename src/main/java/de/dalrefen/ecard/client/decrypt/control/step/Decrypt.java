/*
 * Decrypts each selected file in turn into its own temp folder and asks before existing files are
 * overwritten. The results are then moved into the target folder, and the rows, error counter and
 * cancel flag are kept up to date for the closing message and the subsequent process. With a
 * password, a single answer asked before the loop serves every file; otherwise the key providers
 * of the form are tried per file. A card transaction spans the whole loop and is ended in a
 * finally block, so it closes even when a row throws unexpectedly. ZIP unpacking and result naming
 * are done in static helpers.
 */
package de.dalrefen.ecard.client.decrypt.control.step;

import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptConfig;
import de.dalrefen.ecard.client.decrypt.gui.PasswordDialog;
import de.dalrefen.ecard.client.decrypt.gui.step.DecryptView;
import de.dalrefen.ecard.client.decrypt.model.formular.process.DecryptProcessFormular;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.keyprovider.CardKey;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.gov2.jca_provider.OCFCardService;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.PasswordRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;

/**
 * Decrypts CMS enveloped files (.p7m) with the chosen key (key transport recipient) or with a
 * password (password recipient) into the target folder. A decrypted ZIP archive is unpacked if
 * the form asks for it.
 */
public class Decrypt extends CryptWorkingStep {

	private static final Logger LOG = LogManager.getLogger(Decrypt.class);

	public Decrypt() {
		super(StepFactory.StepName.decrypt);
	}

	@Override
	public void setJComponent() {
		viewPanel = new DecryptView(this);
	}

	@Override
	public void run(SubsequentProcess process) {
		LOG.info("------- Start Entschluesseln ... -------");
		List<WorkingResult> workingResults = startRun();
		DecryptProcessFormular formular = (DecryptProcessFormular) form;
		List<KeyProvider> keyProviders = formular.getKeyProvider(KeyUsage.DECRYPT);
		char[] password = null;
		boolean cancelled = false;
		// Closing the password dialog gives null, which sets cancelled before the loop, so every
		// row is then marked ABORTED and counted as an error.
		if (Boolean.TRUE.equals(formular.usePassword())) {
			password = PasswordDialog.ask(Document.getInstance().getFrame(), "decrypt", false);
			cancelled = password == null;
		}
		int errorCounter = 0;
		// A card key asks for its PIN once for the whole run.
		OCFCardService cardService = password != null ? null : keyProviders.stream().map(KeyProvider::getKey)
				.filter(OCFPrivateKey.class::isInstance).map(key -> ((OCFPrivateKey) key).getCardService()).findFirst()
				.orElse(null);
		// A transaction is begun only when no password is used and some key provider holds a card
		// key; the returned flag is handed back to endTransaction below.
		boolean transactionStarted = cardService != null && cardService.beginTransaction();
		try {
			for (WorkingResult workingResult : workingResults) {
				// Clears the error of the previous row, so that the last reported error read below
				// belongs to this row only.
				Document.getInstance().resetLastErrorObject();
				File source = workingResult.getSourceFile();
				if (cancelled) {
					setError(workingResult, WorkingResult.Status.ABORTED,
							new SignerException(ErrorCode.FILE_CANCELLED, source.getAbsolutePath()));
					errorCounter++;
					continue;
				}
				if (!checkSourceFileBeforeProcess(workingResult, formular.getTargetFolderType())) {
					// Whether a failed check stops the rest of the run is left to the reported
					// error object.
					cancelled = Document.getInstance().getLastReportedErrorObject().abortError();
					errorCounter++;
					continue;
				}
				workingResult.setCurrentState(WorkingResult.Status.WORKING);
				notifyProgressListener(null, workingResult);
				File tempFolder = null;
				try {
					// Each row gets a fresh temp folder, removed in the finally block whether the
					// row succeeded or not; by then its results have already been moved out.
					tempFolder = createTempFolder();
					List<File> tempFiles = decrypt(source, tempFolder, password, keyProviders,
							Boolean.TRUE.equals(formular.extractZipArchiv()));
					List<String> names = new ArrayList<>();
					tempFiles.forEach(tempFile -> names.add(tempFile.getName()));
					// A null answer means the row was already marked ABORTED by askOverwrite; only
					// CANCEL stops the later rows, while SKIP and SKIP_ALL go on with the next
					// file.
					Boolean overwrite = askOverwrite(formular, workingResult, source, names);
					if (overwrite != null) {
						moveResults(formular, workingResult, source, tempFiles, overwrite);
						workingResult.setCurrentState(WorkingResult.Status.FINISHED);
					} else {
						cancelled = lastRepeat == Repeat.CANCEL;
						errorCounter++;
					}
				} catch (SignerException e) {
					LOG.error("{}: {}", source, e.getMessage());
					// A cancelled PIN entry marks this row ABORTED and, through cancelled, aborts
					// every following row; other signer errors mark only this row ERROR.
					cancelled = e.getErrorCode() == ErrorCode.PIN_INPUT_CANCEL;
					setError(workingResult, cancelled ? WorkingResult.Status.ABORTED : WorkingResult.Status.ERROR, e);
					errorCounter++;
				} catch (IOException e) {
					LOG.error(e, e);
					setError(workingResult, WorkingResult.Status.ERROR, new SignerException(ErrorCode.UNKNOWN, e));
					errorCounter++;
				} finally {
					deleteTempFolder(tempFolder);
					notifyProgressListener(null, workingResult);
				}
			}
		} finally {
			if (cardService != null) {
				cardService.endTransaction(transactionStarted);
			}
		}
		// The password is overwritten with zero characters once all rows are done.
		if (password != null) {
			Arrays.fill(password, '\0');
		}
		// Whether finished sources are deleted comes from the process config.
		endRun(process, cancelled, errorCounter, ((DecryptConfig) parent.getConfig()).useDeleteSource());
	}

	/**
	 * Decrypts the file into the temp folder ("a.txt.p7m" gives "a.txt"); a ZIP archive is
	 * unpacked there if asked for.
	 *
	 * @param password the password, or null to decrypt with the key providers
	 * @return the decrypted files in the temp folder
	 */
	private List<File> decrypt(File source, File tempFolder, char[] password, List<KeyProvider> keyProviders,
			boolean extractZip) throws SignerException, IOException {
		// The plain content is always written to a file in the temp folder first, even when it is
		// unpacked afterwards.
		File result = new File(tempFolder, getResultFileName(source));
		try (InputStream in = new BufferedInputStream(new FileInputStream(source))) {
			CMSEnvelopedDataParser parser;
			try {
				// Any failure to read the CMS structure is reported as a file that is not
				// encrypted.
				parser = new CMSEnvelopedDataParser(in);
			} catch (CMSException | IOException | RuntimeException e) {
				LOG.debug("{}: {}", source, e.toString());
				throw new SignerException(ErrorCode.FILE_NOT_ENCRYPTED, source.getAbsolutePath());
			}
			// A password, when given, is the only way tried; otherwise keys are matched against
			// the recipients.
			CMSTypedStream content = password != null ? openWithPassword(parser.getRecipientInfos(), source, password)
					: openWithKey(parser.getRecipientInfos(), source, keyProviders);
			try (InputStream data = content.getContentStream(); OutputStream out = new FileOutputStream(result)) {
				data.transferTo(out);
			}
		}
		List<File> files = new ArrayList<>();
		// Example: "docs.zip.p7m" is written as "docs.zip", which is unpacked into, say, "a.txt"
		// and "b.txt", and the archive itself is then deleted.
		if (extractZip && result.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
			files.addAll(unzip(result, tempFolder));
		}
		// If unpacking was not asked for, the name does not end in ".zip", or the archive held no
		// files, the decrypted file itself is the single result.
		if (files.isEmpty()) {
			files.add(result);
		} else {
			Files.delete(result.toPath());
		}
		return files;
	}

	private static String getResultFileName(File source) {
		String name = source.getName();
		String lowerName = name.toLowerCase(Locale.ROOT);
		if (lowerName.endsWith(".p7m") || lowerName.endsWith(".enz")) {
			// Cuts the four characters of ".p7m" or ".enz" with the original case kept:
			// "Report.PDF.P7M" gives "Report.PDF", while "data.bin" gives "data.bin.dec".
			return name.substring(0, name.length() - 4);
		}
		return name + ".dec";
	}

	private static CMSTypedStream openWithPassword(RecipientInformationStore recipients, File source, char[] password)
			throws SignerException {
		// Only the first password recipient is tried; if it fails, the file counts as a wrong
		// password without looking at further recipients.
		for (RecipientInformation recipient : recipients.getRecipients()) {
			if (recipient instanceof PasswordRecipientInformation) {
				try {
					return recipient.getContentStream(new JcePasswordEnvelopedRecipient(password).setProvider("BC"));
				} catch (CMSException | IOException | IllegalArgumentException e) {
					// an empty password is refused with IllegalArgumentException
					LOG.debug("{}: {}", source, e.toString());
					throw new SignerException(ErrorCode.WRONG_PASSWORD, source.getAbsolutePath());
				}
			}
		}
		// A file without any password recipient is treated as having no matching key.
		throw new SignerException(ErrorCode.NO_MATCHING_KEY, source.getAbsolutePath());
	}

	/**
	 * Uses the first key provider whose certificate is a recipient of the file. The key may be a
	 * software key or a card key; the JCA picks the provider that takes it.
	 */
	private static CMSTypedStream openWithKey(RecipientInformationStore recipients, File source,
			List<KeyProvider> keyProviders) throws SignerException {
		// Providers are tried in list order; one without a certificate, or whose certificate is
		// not among the recipients, is passed over.
		for (KeyProvider keyProvider : keyProviders) {
			X509Certificate certificate = keyProvider.getCertificate();
			RecipientInformation recipient = certificate != null
					? recipients.get(new JceKeyTransRecipientId(certificate)) : null;
			if (recipient != null) {
				try {
					return recipient.getContentStream(
							new JceKeyTransEnvelopedRecipient(keyProvider.getKey()).setContentProvider("BC"));
				} catch (CMSException | IOException e) {
					// A failure after a recipient matched is not retried with later providers.
					throw keyError(e);
				}
			}
		}
		throw new SignerException(ErrorCode.NO_MATCHING_KEY, source.getAbsolutePath());
	}

	private static SignerException keyError(Exception e) {
		// A card PIN failure keeps its specific code; any other failure becomes UNKNOWN carrying
		// the cause.
		ErrorCode pinError = CardKey.getPinErrorCode(e);
		return pinError != null ? new SignerException(pinError) : new SignerException(ErrorCode.UNKNOWN, e);
	}

	/**
	 * Unpacks the archive into the folder; entries keep their file names only.
	 *
	 * @return the unpacked files (none if the file is no ZIP archive)
	 */
	private static List<File> unzip(File zipFile, File folder) throws IOException {
		List<File> files = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			// Directory entries are skipped, so the files of nested folders all land flat in the
			// one folder.
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (entry.isDirectory()) {
					continue;
				}
				// Two entries with the same file name in different folders write to the same file,
				// the later one replacing the earlier, yet both are listed as results.
				File file = new File(folder, new File(entry.getName()).getName());
				try (OutputStream out = new FileOutputStream(file)) {
					in.transferTo(out);
				}
				files.add(file);
			}
		}
		return files;
	}
}
