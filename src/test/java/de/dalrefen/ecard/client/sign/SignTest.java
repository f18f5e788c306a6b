package de.dalrefen.ecard.client.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.XMLSignatureType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.model.keyprovider.SoftwareKey;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.sign.control.step.Sign;
import de.dalrefen.ecard.client.sign.gui.SignProcessHelper;
import de.dalrefen.ecard.client.sign.model.formular.process.impl.SignFormular;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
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

/** Issue 3: signing with a software key, from the request form through the Sign step. */
class SignTest {

	@BeforeAll
	static void start() throws Exception {
		Fixture.init();
	}

	/** As a request runs it: fill the form, show the process, choose the key, run the working step. */
	private static List<WorkingResult> sign(TargetFolderType targetType, String targetFolder, SignatureType type,
			File file, Runnable beforeRun) throws Exception {
		Document document = Document.getInstance();
		document.setCurrentFrameworkState(FrameworkState.online);
		SignFormular form = (SignFormular) new SignProcessHelper().fillSignFormular(null,
				new String[] {file.getAbsolutePath()}, targetType, targetFolder, type, PDFSignatureType.pdfInline,
				"Prüfung", "Berlin", XMLSignatureType.xmlInline, BooleanTriState.no, true);
		assertTrue(document.getProcessFactory().getProcessChoose().showProcess(SignProcess.PROCESS_NAME));
		for (KeyProvider keyProvider : form.getKeyProvider(KeyUsage.SIGN)) {
			form.removeKeyProvider(keyProvider, KeyUsage.SIGN);
		}
		form.addKeyProvider(new SoftwareKey(Fixture.p12, Fixture.PIN), KeyUsage.SIGN);
		ProcessI process = document.getProcessFactory().getProcess(SignProcess.PROCESS_NAME);
		Sign step = (Sign) process.getSteps().stream().filter(Sign.class::isInstance).findFirst().get();
		beforeRun.run();
		document.setCurrentFrameworkState(FrameworkState.processing);
		step.run(null);
		return document.getWorkingResults();
	}

	private static boolean verifies(CMSSignedData signedData) throws Exception {
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(Fixture.cert));
	}

	@Test
	void textFileGetsDetachedP7sThatVerifiesAgainstTheContent(@TempDir Path dir) throws Exception {
		byte[] content = "Vertrag über 100 Euro".getBytes(StandardCharsets.UTF_8);
		File text = Files.write(dir.resolve("vertrag.txt"), content).toFile();

		WorkingResult result = sign(TargetFolderType.sameAsSourceFolder, "", SignatureType.detachedPKCS7, text, () -> { }).get(0);

		assertEquals(WorkingResult.Status.FINISHED, result.getCurrentState());
		File p7s = dir.resolve("vertrag.txt.p7s").toFile();
		assertEquals(p7s, result.getResult().get(0).getAbsoluteFile());
		byte[] signature = Files.readAllBytes(p7s.toPath());
		assertNull(new CMSSignedData(signature).getSignedContent());
		assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(content), signature)));
	}

	@Test
	void pdfInlineGivesSignedPdfWhoseSignatureCoversTheFile(@TempDir Path dir) throws Exception {
		File pdf = Fixture.pdf(dir.resolve("bericht.pdf").toFile(), 0);

		WorkingResult result = sign(TargetFolderType.sameAsSourceFolder, "", SignatureType.useDefault, pdf, () -> { }).get(0);

		assertEquals(WorkingResult.Status.FINISHED, result.getCurrentState());
		File signedPdf = dir.resolve("bericht_signed.pdf").toFile();
		assertEquals(signedPdf, result.getResult().get(0).getAbsoluteFile());
		byte[] bytes = Files.readAllBytes(signedPdf.toPath());
		try (PDDocument document = PDDocument.load(bytes)) {
			PDSignature signature = document.getLastSignatureDictionary();
			int[] byteRange = signature.getByteRange();
			assertEquals(bytes.length, byteRange[2] + byteRange[3]);
			assertEquals("Prüfung", signature.getReason());
			// the signature is padded with zeros to its reserved size: read its first object
			ContentInfo cms = ContentInfo.getInstance(new ASN1InputStream(signature.getContents(bytes)).readObject());
			assertTrue(verifies(new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), cms)));
		}
	}

	@Test
	void targetFolderGoneBeforeTheRunMarksTheFileWithTheProgramsError(@TempDir Path dir) throws Exception {
		File text = Files.write(dir.resolve("brief.txt"), "Brief".getBytes(StandardCharsets.UTF_8)).toFile();
		File target = Files.createDirectory(dir.resolve("ausgabe")).toFile();

		WorkingResult result = sign(TargetFolderType.oneSpecial, target.getPath(), SignatureType.detachedPKCS7, text,
				() -> assertTrue(target.delete())).get(0);

		assertEquals(WorkingResult.Status.ERROR, result.getCurrentState());
		assertEquals(ErrorCode.CANNOT_WRITE_TO_FOLDER, result.getErrorObject().getErrorCode());
		assertFalse(dir.resolve("brief.txt.p7s").toFile().exists());
	}
}
