/*
 * Drives the sign process end to end through Fixture.sign with a PKCS#12 software key, then checks
 * the files it writes with independent verifiers: BouncyCastle CMS for detached .p7s files and PDF
 * signatures, the JDK XML signature API for signed XML. Further tests cover a target folder
 * removed just before writing, an encrypted PDF, and the text of the finish dialog, plus a
 * signature field dialog answered from a second thread while the run blocks. Fixture.init must run
 * before any test; tests that change the shared SignConfig, Config suppressions or
 * Fixture.buttonAnswer put them back in finally blocks.
 */
package de.dalrefen.ecard.client.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.keyprovider.SoftwareKey;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf.AdvancedPDFDialog;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** Signing with a software key, from the request form through the Sign step. */
class SignTest {

	/**
	 * Loads the shared fixture state, such as the key store, PIN and certificate, that every test
	 * here uses.
	 */
	@BeforeAll
	static void start() throws Exception {
		Fixture.init();
	}

	/**
	 * Signs one file with the fixture key, handing the target folder (null in most tests) and the
	 * beforeRun hook on to Fixture.sign; callers read the result of their single file at index 0.
	 */
	private static List<WorkingResult> sign(File target, SignatureType type, File file, Runnable beforeRun)
			throws Exception {
		return Fixture.sign(new SoftwareKey(Fixture.p12, Fixture.PIN), type, BooleanTriState.no, target, beforeRun, null,
				file);
	}

	/** The text of the finish dialog of a sign run of the files, as the user sees it. */
	private static String finishDialog(File... files) throws Exception {
		// Lifting the "all" suppression lets the finish dialog appear and be recorded in
		// Fixture.dialogs; the finally block suppresses it again so later runs stay free of
		// dialogs.
		Config.getInstance().removeSuppressedElement("all");
		try {
			Fixture.dialogs.clear();
			Fixture.sign(new SoftwareKey(Fixture.p12, Fixture.PIN), SignatureType.useDefault, BooleanTriState.no, null,
					null, null, files);
			// The finish dialog is the last one a run records, so the last entry of the cleared
			// list is taken.
			return Fixture.dialogs.get(Fixture.dialogs.size() - 1);
		} finally {
			Config.getInstance().addSuppressedRedundantDialog("all");
		}
	}

	/** A one-page PDF that opens only with a password. */
	private static File encryptedPdf(File file) throws Exception {
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage(PDRectangle.A4));
			// Any user password makes the file unreadable without it, which the sign run reports
			// as PDF_ENCRYPTED.
			document.protect(new StandardProtectionPolicy("eigner", "leser", new AccessPermission()));
			document.save(file);
		}
		return file;
	}

	/** A PDF with the free signature fields SigA and SigB. */
	private static File fieldsPdf(File file) throws Exception {
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			PDAcroForm form = new PDAcroForm(document);
			document.getDocumentCatalog().setAcroForm(form);
			for (String name : new String[] {"SigA", "SigB"}) {
				PDSignatureField field = new PDSignatureField(form);
				field.setPartialName(name);
				// Both fields are 200 by 60 points at x 100, SigA at y 600 and SigB at y 400, so
				// they do not overlap on the page.
				field.getWidgets().get(0).setRectangle(new PDRectangle(100, name.equals("SigA") ? 600 : 400, 200, 60));
				field.getWidgets().get(0).setPage(page);
				// The widget must be in the page's annotations and the field in the form's field
				// list, or PDF readers and the field dialog would not find it.
				page.getAnnotations().add(field.getWidgets().get(0));
				form.getFields().add(field);
			}
			document.save(file);
		}
		return file;
	}

	/** Waits for the next signature field dialog, ticks the field (null: none) and presses the button. */
	private static void answerFieldDialog(String field, String button) throws Exception {
		AdvancedPDFDialog dialog = null;
		// The sign run opens the dialog on another thread, so this polls every 100 ms until a
		// showing AdvancedPDFDialog exists.
		while (dialog == null) {
			Thread.sleep(100);
			dialog = (AdvancedPDFDialog) Stream.of(Window.getWindows())
					.filter(window -> window instanceof AdvancedPDFDialog && window.isShowing()).findFirst().orElse(null);
		}
		AdvancedPDFDialog shown = dialog;
		// Table and button are used on the event thread, and invokeAndWait returns only after the
		// click has been handled.
		SwingUtilities.invokeAndWait(() -> {
			JTable table = Fixture.find(shown, JTable.class);
			for (int row = 0; row < table.getRowCount(); row++) {
				// Column 1 holds the field name; with a null field nothing matches, so no row is
				// selected before the button is pressed.
				if (table.getValueAt(row, 1).equals(field)) {
					table.setRowSelectionInterval(row, row);
				}
			}
			Fixture.button(shown, Messages.getString(button)).doClick();
		});
	}

	private static boolean verifies(CMSSignedData signedData) throws Exception {
		// Only the first signer is checked; the verifier built from the fixture certificate checks
		// the signature with that certificate's public key.
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(Fixture.cert));
	}

	@Test
	void textFileGetsDetachedP7sThatVerifiesAgainstTheContent(@TempDir Path dir) throws Exception {
		byte[] content = "Vertrag über 100 Euro".getBytes(StandardCharsets.UTF_8);
		File text = Files.write(dir.resolve("vertrag.txt"), content).toFile();

		WorkingResult result = sign(null, SignatureType.detachedPKCS7, text, null).get(0);

		assertEquals(WorkingResult.Status.FINISHED, result.getCurrentState());
		File p7s = dir.resolve("vertrag.txt.p7s").toFile();
		assertEquals(p7s, result.getResult().get(0).getAbsoluteFile());
		byte[] signature = Files.readAllBytes(p7s.toPath());
		// A detached signature carries no content, so verification must be given the original
		// bytes separately.
		assertNull(new CMSSignedData(signature).getSignedContent());
		assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(content), signature)));
	}

	@Test
	void pdfInlineGivesSignedPdfWhoseSignatureCoversTheFile(@TempDir Path dir) throws Exception {
		File pdf = Fixture.pdf(dir.resolve("bericht.pdf").toFile(), 0);

		WorkingResult result = sign(null, SignatureType.useDefault, pdf, null).get(0);

		assertEquals(WorkingResult.Status.FINISHED, result.getCurrentState());
		File signedPdf = dir.resolve("bericht_signed.pdf").toFile();
		assertEquals(signedPdf, result.getResult().get(0).getAbsoluteFile());
		byte[] bytes = Files.readAllBytes(signedPdf.toPath());
		try (PDDocument document = PDDocument.load(bytes)) {
			PDSignature signature = document.getLastSignatureDictionary();
			int[] byteRange = signature.getByteRange();
			// The second byte range segment ending at the file length shows that the signature
			// covers the whole file except the gap holding the signature itself.
			assertEquals(bytes.length, byteRange[2] + byteRange[3]);
			assertEquals("Prüfung", signature.getReason());
			// the signature is padded with zeros to its reserved size: read its first object
			ContentInfo cms = ContentInfo.getInstance(new ASN1InputStream(signature.getContents(bytes)).readObject());
			// The signed content is the file bytes selected by the byte range, joined around the
			// signature gap.
			assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), cms)));
		}
	}

	@Test
	void xmlInlineGivesSignedXmlWhoseSignatureTheJdkValidates(@TempDir Path dir) throws Exception {
		File xml = Files.writeString(dir.resolve("auftrag.xml"), "<auftrag><betrag>100</betrag></auftrag>").toFile();

		WorkingResult result = sign(null, SignatureType.useDefault, xml, null).get(0);

		assertEquals(WorkingResult.Status.FINISHED, result.getCurrentState());
		File signedXml = dir.resolve("auftrag_signed.xml").toFile();
		assertEquals(signedXml, result.getResult().get(0).getAbsoluteFile());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		org.w3c.dom.Document document = factory.newDocumentBuilder().parse(signedXml);
		// The original element and its value must survive signing unchanged.
		assertEquals("100", document.getElementsByTagName("betrag").item(0).getTextContent());
		DOMValidateContext context = new DOMValidateContext(Fixture.cert.getPublicKey(),
				document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		// SignedProperties is referenced by its Id attribute; without declaring that attribute as
		// an ID the validator could not resolve the reference and validation would fail.
		context.setIdAttributeNS((Element) document.getElementsByTagNameNS("*", "SignedProperties").item(0), null, "Id");
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
	}

	@Test
	void targetFolderGoneBeforeTheRunMarksTheFileWithTheProgramsError(@TempDir Path dir) throws Exception {
		File text = Files.write(dir.resolve("brief.txt"), "Brief".getBytes(StandardCharsets.UTF_8)).toFile();
		File target = Files.createDirectory(dir.resolve("ausgabe")).toFile();

		// The hook deletes the target folder after the request is set up but before the file is
		// written, so writing the .p7s must fail.
		WorkingResult result = sign(target, SignatureType.detachedPKCS7, text,
				() -> assertTrue(target.delete())).get(0);

		assertEquals(WorkingResult.Status.ERROR, result.getCurrentState());
		assertEquals(ErrorCode.CANNOT_WRITE_TO_FOLDER, result.getErrorObject().getErrorCode());
		// A failed run must leave no .p7s next to the source either.
		assertFalse(dir.resolve("brief.txt.p7s").toFile().exists());
	}

	@Test
	void finishDialogNamesTheReasonOfTheFailedFile(@TempDir Path dir) throws Exception {
		File pdf = encryptedPdf(dir.resolve("gesperrt.pdf").toFile());

		String dialog = finishDialog(pdf);

		// The description is a MessageFormat pattern that takes the file's absolute path as its
		// argument.
		assertTrue(dialog.contains(MessageFormat.format(ErrorCode.PDF_ENCRYPTED.getDescription(), pdf.getAbsolutePath())),
				dialog);
	}

	@Test
	void encryptionCheckReadsTheFileOfItsOwnRow(@TempDir Path dir) throws Exception {
		File encrypted = encryptedPdf(dir.resolve("gesperrt.pdf").toFile());
		// An existing result file makes the run ask whether to overwrite; the skip answer below
		// means the encrypted file is never opened for signing.
		Files.write(dir.resolve("gesperrt_signed.pdf"), new byte[] {1});
		File small = Fixture.pdf(dir.resolve("klein.pdf").toFile(), 0);
		SignConfig config = (SignConfig) Document.getInstance().getProcessFactory().getProcess(SignProcess.PROCESS_NAME)
				.getConfig();
		// Kept so the finally block can restore the shared config for other tests.
		double width = config.getPdfSignatureExtentionVisualWidth();
		// the existing result of the first is kept: it is skipped; the second gets a visible
		// signature wider than its page
		config.setPdfSignatureExtentionCreateField(true);
		config.setPdfSignatureExtentionVisualWidth(100);
		Fixture.buttonAnswer = Messages.getString("dialog.fileexists.option.skip");
		try {
			String dialog = finishDialog(encrypted, small);

			assertTrue(dialog.contains(ErrorCode.PDF_SIGNATURE_VISUALISATION_TOO_BIG.getDescription()), dialog);
			// The error must belong to the small file's row; the skipped encrypted file must not
			// be named with any message text after it.
			assertFalse(dialog.contains(encrypted.getName() + " ist"), dialog);
		} finally {
			Fixture.buttonAnswer = null;
			config.setPdfSignatureExtentionCreateField(false);
			config.setPdfSignatureExtentionVisualWidth(width);
		}
	}

	@Test
	void fieldChosenForOneFileIsNotUsedForTheNext(@TempDir Path dir) throws Exception {
		File first = fieldsPdf(dir.resolve("felder.pdf").toFile());
		File second = fieldsPdf(dir.resolve("felder2.pdf").toFile());
		// Answers the two field dialogs in order: for the first file SigB is chosen and taken
		// over, for the second nothing is ticked and the dialog is cancelled.
		Thread user = new Thread(() -> {
			try {
				answerFieldDialog("SigB", "dialog.pdf.button.assume");
				answerFieldDialog(null, "dialog.pdf.button.cancel");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		user.start();

		// This call blocks while the user thread answers the dialogs of both files.
		List<WorkingResult> results = Fixture.sign(new SoftwareKey(Fixture.p12, Fixture.PIN), SignatureType.useDefault,
				BooleanTriState.no, null, null, null, first, second);

		// Joining makes sure both dialogs were answered before the output files are checked.
		user.join();
		assertEquals(WorkingResult.Status.FINISHED, results.get(1).getCurrentState());
		assertTrue(signed(dir.resolve("felder_signed.pdf").toFile(), "SigB"));
		// The second output has no signature in SigB, so the field chosen for the first file was
		// not carried over.
		assertFalse(signed(dir.resolve("felder2_signed.pdf").toFile(), "SigB"));
	}

	private static boolean signed(File pdf, String field) throws Exception {
		try (PDDocument document = PDDocument.load(pdf)) {
			// getSignature returns a value only once the field holds a signature dictionary.
			return ((PDSignatureField) document.getDocumentCatalog().getAcroForm().getField(field)).getSignature() != null;
		}
	}
}
