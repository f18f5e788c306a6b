/*
 * Runs the encrypt process as a request fills its form and opens the output with BouncyCastle or
 * with the program's own decrypt process. One test encrypts one file for a certificate loaded from
 * a .cer file and decrypts the .p7m with the matching private key. The other encrypts two files
 * with a password and zipping on. It expects both rows to point to one archive, then decrypts that
 * archive with the same password and compares both unpacked files with the originals. JobSupport
 * supplies the key pair, the certificate and the password typed into dialogs.
 */
package de.dalrefen.ecard.client.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.decrypt.JobSupport;
import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptProcess;
import de.dalrefen.ecard.client.decrypt.control.step.Decrypt;
import de.dalrefen.ecard.client.decrypt.gui.DecryptProcessHelper;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptProcess;
import de.dalrefen.ecard.client.encrypt.control.step.SelectEncryptCertificates;
import de.dalrefen.ecard.client.encrypt.gui.EncryptProcessHelper;
import de.dalrefen.ecard.client.encrypt.gui.step.SelectCertificatesView;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.TargetFolderType;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Encrypting for a certificate or with a password, as a request fills the form. */
@Timeout(60)
class EncryptTest {

	@BeforeAll
	static void start() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		JobSupport.init();
	}

	/**
	 * Turns the files into path strings and fills the encrypt form with one special target folder.
	 * The zip and password flags are passed through as given.
	 */
	private static void fillEncrypt(File out, BooleanTriState zip, BooleanTriState password, File... files) {
		String[] paths = Arrays.stream(files).map(File::getPath).toArray(String[]::new);
		new EncryptProcessHelper().fillEncryptFormular(null, paths, TargetFolderType.oneSpecial, out.getPath(), zip,
				password, true);
	}

	@Test
	void certificateFromCerFileGivesP7mThatTheRecipientKeyOpens(@TempDir Path dir) throws Exception {
		KeyPair keys = JobSupport.rsa();
		X509Certificate certificate = JobSupport.certificate(keys, "CN=Rita Empfang,C=DE");
		// These are the DER bytes of the certificate, which the form later loads like a .cer file
		// picked by the user.
		File cer = Files.write(dir.resolve("rita.cer"), certificate.getEncoded()).toFile();
		byte[] content = "Geheimer Bericht".getBytes(StandardCharsets.UTF_8);
		File source = Files.write(dir.resolve("bericht.txt"), content).toFile();
		File out = Files.createDirectory(dir.resolve("out")).toFile();

		fillEncrypt(out, BooleanTriState.no, BooleanTriState.no, source);
		SelectEncryptCertificates step = JobSupport.show(EncryptProcess.PROCESS_NAME, SelectEncryptCertificates.class);
		// Keys kept on the form from earlier runs would add recipients, so they are removed before
		// the certificate is loaded.
		JobSupport.clearKeys(EncryptProcess.PROCESS_NAME);
		((SelectCertificatesView) step.getJComponent()).setFileToLoad(cer);
		// A null answer means JobSupport leaves any password field untouched, since certificate
		// encryption should not ask for one.
		WorkingResult row = JobSupport.run(EncryptProcess.PROCESS_NAME, null).get(0);

		// The error object is passed as the failure message so that it shows why a row did not
		// finish.
		assertEquals(WorkingResult.Status.FINISHED, row.getCurrentState(), String.valueOf(row.getErrorObject()));
		File p7m = new File(out, "bericht.txt.p7m");
		// The output is named after the source plus .p7m and lands in the chosen folder.
		// getAbsoluteFile makes the comparison independent of how the result path was formed.
		assertEquals(p7m, row.getResult().get(0).getAbsoluteFile());
		// The recipient is looked up by the certificate's identity. Decrypting its content with
		// the private key proves the file was encrypted for that certificate.
		RecipientInformation recipient = new CMSEnvelopedData(Files.readAllBytes(p7m.toPath())).getRecipientInfos()
				.get(new JceKeyTransRecipientId(certificate));
		assertArrayEquals(content, recipient.getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate())));
	}

	@Test
	void passwordAndZipFirstOpenInTheProgramAsTheOriginals(@TempDir Path dir) throws Exception {
		byte[] first = "Erste Seite".getBytes(StandardCharsets.UTF_8);
		// 70,000 random bytes from seed 5 give the same binary content on every run.
		byte[] second = new byte[70_000];
		new Random(5).nextBytes(second);
		File a = Files.write(dir.resolve("a.txt"), first).toFile();
		File b = Files.write(dir.resolve("b.bin"), second).toFile();
		File out = Files.createDirectory(dir.resolve("out")).toFile();
		File back = Files.createDirectory(dir.resolve("back")).toFile();

		fillEncrypt(out, BooleanTriState.yes, BooleanTriState.yes, a, b);
		JobSupport.show(EncryptProcess.PROCESS_NAME, SelectEncryptCertificates.class);
		List<WorkingResult> rows = JobSupport.run(EncryptProcess.PROCESS_NAME, "Kennwort-1");

		// With zipping first, both files go into one archive named after the first file, a.zip,
		// and that archive is what gets encrypted.
		File p7m = new File(out, "a.zip.p7m");
		for (WorkingResult row : rows) {
			assertEquals(WorkingResult.Status.FINISHED, row.getCurrentState(), String.valueOf(row.getErrorObject()));
			assertEquals(p7m, row.getResult().get(0).getAbsoluteFile());
		}
		// Exactly one file remains in the output folder, so no unencrypted zip is left beside the
		// .p7m.
		assertEquals(1, out.list().length);

		new DecryptProcessHelper().fillDecryptFormular(null, new String[] {p7m.getPath()}, TargetFolderType.oneSpecial,
				back.getPath(), BooleanTriState.yes, BooleanTriState.yes, true);
		JobSupport.show(DecryptProcess.PROCESS_NAME, Decrypt.class);
		WorkingResult row = JobSupport.run(DecryptProcess.PROCESS_NAME, "Kennwort-1").get(0);

		assertEquals(WorkingResult.Status.FINISHED, row.getCurrentState(), String.valueOf(row.getErrorObject()));
		// The single decryption row yields two results, one for each file unpacked from the
		// archive.
		assertEquals(2, row.getResult().size());
		assertArrayEquals(first, Files.readAllBytes(back.toPath().resolve("a.txt")));
		assertArrayEquals(second, Files.readAllBytes(back.toPath().resolve("b.bin")));
		// Encryption keeps both sources, and decryption keeps its .p7m input.
		assertTrue(a.isFile() && b.isFile() && p7m.isFile());
	}
}
