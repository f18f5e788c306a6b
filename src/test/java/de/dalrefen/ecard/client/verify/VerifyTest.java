/*
 * Tests the verify process on files written into a temporary folder: signed data with matching and
 * with altered content, an expired certificate, a signed PDF, a signed PDF with bytes appended,
 * and a file without a signature. The helper verify takes the process and its form from the
 * Document singleton's factory, fills the form and starts the process. It then runs the process's
 * first WorkingStep on the calling thread and collects the Document's working results by source
 * file name. assertJudged checks each finished result's protocol file, status and overall result.
 */
package de.dalrefen.ecard.client.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.PropertyHashedFile;
import de.dalrefen.ecard.client.model.PropertyHashedFile.HashedFileStatus;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyConfig;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyProcess;
import de.dalrefen.ecard.client.verify.gui.VerifyProcessHelper;
import de.dalrefen.ecard.client.verify.model.formular.process.VerifyProcessFormular;
import de.drariren.csl.VerifyProtocolType;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The verify process, run behind its licence gate by starting it directly. */
class VerifyTest {

	@BeforeAll
	static void start() throws Exception {
		Fixture.init();
	}

	/**
	 * Files.write creates or truncates dir/name and returns its path, and the test passes it on as
	 * a File.
	 */
	private static File write(Path dir, String name, byte[] bytes) throws Exception {
		return Files.write(dir.resolve(name), bytes).toFile();
	}

	/** Runs the verify process over the files, started directly as the licence keeps it from the window. */
	private static Map<String, WorkingResult> verify(File... files) {
		Document document = Document.getInstance();
		ProcessFactory factory = document.getProcessFactory();
		ProcessI process = factory.getProcess(VerifyProcess.PROCESS_NAME);
		((VerifyConfig) process.getConfig()).setVerifyServer(null, null, null, VerifyProtocolType.html);
		VerifyProcessFormular form = (VerifyProcessFormular) factory.getProcessesFormular(process);
		// The form is shared across calls, so files left by an earlier run are removed before the
		// new ones are added.
		form.removeAllFiles();
		for (ProcessSignedFile file : VerifyProcessHelper.createProcessSignedFiles(Arrays.asList(files))) {
			form.addSelectedFile(file);
		}
		// sameAsSourceFolder puts each protocol next to its source, which is where assertJudged
		// and the tests look for it.
		form.setTargetFolderType(TargetFolderType.sameAsSourceFolder);
		process.startProcess(form);
		// Picks the first step that is a WorkingStep; get() throws NoSuchElementException if the
		// process has none.
		WorkingStep verify = (WorkingStep) process.getSteps().stream().filter(WorkingStep.class::isInstance)
				.findFirst().get();
		document.setCurrentFrameworkState(FrameworkState.processing);
		// The step runs here with a null argument, and the results are read as soon as run
		// returns.
		verify.run(null);

		// Results are keyed by file name only, so the tests give every file a distinct name in one
		// folder.
		Map<String, WorkingResult> results = new HashMap<>();
		for (WorkingResult result : document.getWorkingResults()) {
			results.put(result.getSourceFile().getName(), result);
		}
		return results;
	}

	@Test
	void verifyJudgesEachFileAndWritesItsProtocol(@TempDir Path dir) throws Exception {
		ProcessFactory factory = Document.getInstance().getProcessFactory();
		// The signed content and the data file beside it hold the same bytes, so this file is
		// expected to pass.
		File valid = write(dir, "vertrag.txt.p7s", Fixture.cms("Vertrag".getBytes(StandardCharsets.UTF_8), false));
		write(dir, "vertrag.txt", "Vertrag".getBytes(StandardCharsets.UTF_8));
		// The signed content and the file beside it differ, so this file is expected to fail.
		File changed = write(dir, "geaendert.txt.p7s", Fixture.cms("Original".getBytes(StandardCharsets.UTF_8), false));
		write(dir, "geaendert.txt", "Geändert".getBytes(StandardCharsets.UTF_8));
		File expired = write(dir, "abgelaufen.cer", Fixture.expired.getEncoded());
		File noSignature = write(dir, "notiz.dat", "keine Signatur".getBytes(StandardCharsets.UTF_8));
		File pdf = Fixture.pdf(dir.resolve("bericht.pdf").toFile(), 0);
		// The PDF is read into memory before the FileOutputStream truncates the same file, so the
		// incremental save writes the whole document plus the signature back into it.
		try (PDDocument signed = PDDocument.load(Files.readAllBytes(pdf.toPath())); OutputStream out = new FileOutputStream(pdf)) {
			PDSignature signature = new PDSignature();
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signed.addSignature(signature);
			ExternalSigningSupport signing = signed.saveIncrementalForExternalSigning(out);
			// The CMS is built over exactly the byte ranges PDFBox hands out, and setSignature
			// puts it into the signature placeholder.
			signing.setSignature(Fixture.cms(signing.getContent().readAllBytes(), false));
		}
		// bytes appended after signing that are no incremental update (no %%EOF)
		File appended = Files.write(Files.copy(pdf.toPath(), dir.resolve("angehaengt.pdf")), "%x\n".getBytes(StandardCharsets.US_ASCII),
				StandardOpenOption.APPEND).toFile();

		// the gate: neither the window nor a request starts it
		assertFalse(factory.getProcessChoose().showProcess(VerifyProcess.PROCESS_NAME));
		assertNull(VerifyProcessHelper.fillVerifyFormular(new String[] {valid.getPath()}, TargetFolderType.useDefault, "", true));

		// Six files go in and six results come out, because the unsigned file also gets a result,
		// in error state.
		Map<String, WorkingResult> results = verify(valid, changed, expired, pdf, appended, noSignature);
		assertEquals(6, results.size());
		assertJudged(results.get("vertrag.txt.p7s"), HashedFileStatus.GREEN, MajorTotalResult.TOTAL_PASSED);
		// Altered content makes both the protocol status and the overall result fail.
		assertJudged(results.get("geaendert.txt.p7s"), HashedFileStatus.RED, MajorTotalResult.TOTAL_FAILED);
		assertJudged(results.get("abgelaufen.cer"), HashedFileStatus.RED, MajorTotalResult.TOTAL_FAILED);
		assertJudged(results.get("bericht.pdf"), HashedFileStatus.GREEN, MajorTotalResult.TOTAL_PASSED);
		// the signature itself stays valid; the whole-document check fails the protocol
		assertJudged(results.get("angehaengt.pdf"), HashedFileStatus.RED, MajorTotalResult.TOTAL_PASSED);
		// The protocol is read as UTF-8 and must name both the verified file and the signer found
		// in the signature.
		String protocol = new String(Files.readAllBytes(dir.resolve("vertrag.txt.p7s.html")), StandardCharsets.UTF_8);
		assertTrue(protocol.contains("vertrag.txt.p7s") && protocol.contains("Erika Muster"));

		// The unsigned file ends in ERROR with code UNKNOWN rather than FINISHED, and no protocol
		// is written for it.
		WorkingResult failed = results.get("notiz.dat");
		assertEquals(WorkingResult.Status.ERROR, failed.getCurrentState());
		assertEquals(ErrorCode.UNKNOWN, failed.getErrorObject().getErrorCode());
		assertFalse(dir.resolve("notiz.dat.html").toFile().exists());
	}

	/**
	 * The first file of the result is taken as the protocol, a PropertyHashedFile at the source
	 * path with .html added. Status and overall result are checked separately because a RED
	 * protocol can go with TOTAL_PASSED, as with the appended PDF. The source file's name is the
	 * assertion message.
	 */
	private static void assertJudged(WorkingResult result, HashedFileStatus status, MajorTotalResult total) {
		assertEquals(WorkingResult.Status.FINISHED, result.getCurrentState(), result.toString());
		List<File> files = result.getResult();
		PropertyHashedFile protocol = (PropertyHashedFile) files.get(0);
		assertEquals(result.getSourceFile().getAbsolutePath() + ".html", protocol.getAbsolutePath());
		assertTrue(protocol.isFile());
		assertEquals(status, protocol.getHashedFileStatus(), protocol.getName());
		assertEquals(total, result.getValidateResponse().getOverallResult(true).getMajor(), protocol.getName());
	}

	@Test
	void cancelledVerificationTimeLeavesTheCertificateAborted(@TempDir Path dir) throws Exception {
		File certificate = write(dir, "zertifikat.cer", Fixture.cert.getEncoded());
		// The fixture's dialog answer is the look and feel's localized cancel button text, so the
		// dialog that the test's name ties to the verification time is cancelled.
		Fixture.buttonAnswer = UIManager.getString("OptionPane.cancelButtonText", JComponent.getDefaultLocale());
		try {
			WorkingResult result = verify(certificate).get("zertifikat.cer");

			// Cancelling ends the result as ABORTED rather than ERROR, and no protocol is written.
			assertEquals(WorkingResult.Status.ABORTED, result.getCurrentState());
			assertFalse(dir.resolve("zertifikat.cer.html").toFile().exists());
		} finally {
			// Reset in finally, so a failed assertion cannot leave later tests cancelling their
			// dialogs.
			Fixture.buttonAnswer = null;
		}
	}
}
