/*
 * Encrypts the selected files into CMS files. run asks once for a password or collects
 * certificates from the ENCRYPT key providers, then walks the rows. Each checked source is either
 * encrypted at once or, with the ZIP option, collected and encrypted after the loop as one
 * archive. encrypt is the shared worker: it asks about overwriting, writes the CMS stream in a
 * temp folder, moves the file to the target and gives it to every row. A cancel marks all later
 * rows ABORTED and skips the archive.
 */
package de.dalrefen.ecard.client.encrypt.control.step;

import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.decrypt.control.step.CryptWorkingStep;
import de.dalrefen.ecard.client.decrypt.gui.PasswordDialog;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptConfig;
import de.dalrefen.ecard.client.encrypt.gui.step.EncryptView;
import de.dalrefen.ecard.client.encrypt.model.formular.process.EncryptProcessFormular;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.PasswordRecipient;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;

/**
 * Encrypts each file into CMS enveloped data (AES-256, "a.txt" gives "a.txt.p7m") for the chosen
 * recipient certificates (key transport) or with a password (password recipient). With "zip
 * first" all files go into one ZIP archive ("a.zip.p7m", named after the first file).
 */
public class Encrypt extends CryptWorkingStep {

	private static final Logger LOG = LogManager.getLogger(Encrypt.class);

	/**
	 * Key derivation iteration count for the password recipient, used with a fresh 16-byte random
	 * salt for each result file.
	 */
	private static final int PASSWORD_ITERATIONS = 100000;

	/** Writes the content to encrypt. */
	private interface Content {
		/**
		 * Lets encrypt take either a single file copy or the ZIP writer as its content.
		 */
		void writeTo(OutputStream out) throws IOException;
	}

	public Encrypt() {
		super(StepFactory.StepName.encrypt);
	}

	@Override
	public void setJComponent() {
		viewPanel = new EncryptView(this);
	}

	@Override
	public void run(SubsequentProcess process) {
		LOG.info("------- Start Verschluesseln ... -------");
		List<WorkingResult> workingResults = startRun();
		EncryptProcessFormular formular = (EncryptProcessFormular) form;
		char[] password = null;
		List<X509Certificate> certificates = new ArrayList<>();
		boolean cancelled = false;
		// Boolean.TRUE.equals treats null, meaning not chosen, as false, so an unset choice goes
		// the certificate way.
		if (Boolean.TRUE.equals(formular.usePassword())) {
			password = PasswordDialog.ask(Document.getInstance().getFrame(), "encrypt", true);
			// A null answer from the dialog counts as a cancel, so the loop then marks every row
			// ABORTED.
			cancelled = password == null;
		} else {
			for (KeyProvider keyProvider : formular.getKeyProvider(KeyUsage.ENCRYPT)) {
				certificates.add(keyProvider.getCertificate());
			}
		}
		int errorCounter = 0;
		List<WorkingResult> toEncrypt = new ArrayList<>();
		for (WorkingResult workingResult : workingResults) {
			// Reset before each row so the error object read after a failed check belongs to this
			// row only.
			Document.getInstance().resetLastErrorObject();
			if (cancelled) {
				setError(workingResult, WorkingResult.Status.ABORTED,
						new SignerException(ErrorCode.FILE_CANCELLED, workingResult.getSourceFile().getAbsolutePath()));
				errorCounter++;
			} else if (!checkSourceFileBeforeProcess(workingResult, formular.getTargetFolderType())) {
				// abortError decides whether a failed check stops all remaining rows or only skips
				// this one.
				cancelled = Document.getInstance().getLastReportedErrorObject().abortError();
				errorCounter++;
			} else if (Boolean.TRUE.equals(formular.createZipArchiv())) {
				toEncrypt.add(workingResult);
			} else {
				File source = workingResult.getSourceFile();
				// Example: source a.txt gives a.txt.p7m, with the file's bytes copied straight
				// into the CMS stream.
				boolean done = encrypt(formular, List.of(workingResult), source.getName() + ".p7m",
						out -> Files.copy(source.toPath(), out), certificates, password);
				errorCounter += done ? 0 : 1;
				// Set after each file, so a cancel answer inside encrypt aborts all following
				// rows.
				cancelled = lastRepeat == Repeat.CANCEL;
			}
		}
		if (!cancelled && !toEncrypt.isEmpty()) {
			String name = toEncrypt.get(0).getSourceFile().getName();
			// Strips the last extension only if the dot is not the first character.
			// "report.final.pdf" gives "report.final.zip", "data" gives "data.zip", and ".bashrc"
			// gives ".bashrc.zip".
			String zipName = (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + ".zip";
			boolean done = encrypt(formular, toEncrypt, zipName + ".p7m", out -> zip(toEncrypt, out), certificates,
					password);
			// A failed archive counts one error per row in it; three files give 3.
			errorCounter += done ? 0 : toEncrypt.size();
			cancelled = lastRepeat == Repeat.CANCEL;
		}
		if (password != null) {
			// Overwrites the password characters once every result is written, so the array no
			// longer holds them.
			Arrays.fill(password, '\0');
		}
		endRun(process, cancelled, errorCounter, ((EncryptConfig) parent.getConfig()).useDeleteSource());
	}

	/**
	 * Encrypts the content into one result file in the target folder (next to the first source);
	 * it becomes the result of all the rows.
	 *
	 * @return true if the rows finished
	 */
	private boolean encrypt(EncryptProcessFormular formular, List<WorkingResult> rows, String resultFileName,
			Content content, List<X509Certificate> certificates, char[] password) {
		WorkingResult first = rows.get(0);
		File source = first.getSourceFile();
		rows.forEach(row -> row.setCurrentState(WorkingResult.Status.WORKING));
		notifyProgressListener(null, rows);
		// Asked once, for the first row and the result name; the answer applies to every row
		// sharing this file.
		Boolean overwrite = askOverwrite(formular, first, source, List.of(resultFileName));
		if (overwrite == null) {
			// the first row is marked ABORTED; the other rows share its archive
			SignerException skipped = new SignerException(ErrorCode.FILE_CANCELLED, source.getAbsolutePath());
			rows.stream().skip(1).forEach(row -> setError(row, WorkingResult.Status.ABORTED, skipped));
			notifyProgressListener(null, rows);
			return false;
		}
		File tempFolder = null;
		try {
			// The result is written in a temp folder and moved only after the CMS stream has
			// closed without error, so a failure never reaches moveResults; finally deletes the
			// temp folder in every case.
			tempFolder = createTempFolder();
			File result = new File(tempFolder, resultFileName);
			CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
			if (password != null) {
				// A new random salt per result file gives different derived keys for the same
				// password.
				byte[] salt = new byte[16];
				new SecureRandom().nextBytes(salt);
				// run passes either a password or certificates, never both, so each file gets one
				// kind of recipient.
				generator.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES256_CBC,
						password).setProvider("BC").setPRF(PasswordRecipient.PRF.HMacSHA256)
						.setSaltAndIterationCount(salt, PASSWORD_ITERATIONS));
			}
			for (X509Certificate certificate : certificates) {
				generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
			}
			// Try-with-resources closes cms before out, so the enveloped data is completed before
			// the file is closed.
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(result));
					OutputStream cms = generator.open(out,
							new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build())) {
				content.writeTo(cms);
			}
			moveResults(formular, first, source, List.of(result), overwrite);
			for (WorkingResult row : rows) {
				if (row != first) {
					// The other rows take the first row's moved file, so every row of an archive
					// shows the same .p7m.
					row.addResultFile(first.getResult().get(0));
				}
				row.setCurrentState(WorkingResult.Status.FINISHED);
			}
			return true;
		} catch (SignerException e) {
			// A SignerException is passed on unchanged; other failures are wrapped below as
			// UNKNOWN.
			rows.forEach(row -> setError(row, WorkingResult.Status.ERROR, e));
			return false;
		} catch (IOException | CMSException | CertificateEncodingException e) {
			LOG.error(e, e);
			rows.forEach(row -> setError(row, WorkingResult.Status.ERROR, new SignerException(ErrorCode.UNKNOWN, e)));
			return false;
		} finally {
			deleteTempFolder(tempFolder);
			notifyProgressListener(null, rows);
		}
	}

	/**
	 * Writes the sources of the rows into one ZIP archive (file names only).
	 */
	private static void zip(List<WorkingResult> rows, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		for (WorkingResult row : rows) {
			// Entries carry the file name only. Two sources with the same name in different
			// folders make ZipOutputStream throw a ZipException, an IOException, and every row of
			// the archive ends in ERROR.
			zip.putNextEntry(new ZipEntry(row.getSourceFile().getName()));
			Files.copy(row.getSourceFile().toPath(), zip);
			zip.closeEntry();
		}
		// finish, not close: the enveloped data stream is closed by its owner
		zip.finish();
	}
}
