package de.dalrefen.ecard.client.sign;

import de.dalrefen.ecard.client.model.DetachableFile;
import de.drariren.csl.pdf.sign.impl.PDFSignOptionsImpl;
import de.drariren.csl.pdf.sign.impl.PDFSigner;
import de.drariren.csl.sign.impl.CAdESSigner;
import de.drariren.csl.sign.impl.XAdESSigner;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.sign.impl.SignOptionsBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Erzeugt die Signaturen des Signierschritts mit der Signaturbibliothek: CMS (.p7s), PDF und XML.
 * Jede Methode schreibt ihr Ergebnis in einen neuen Ordner unterhalb des Temp-Ordners, unter dem
 * Namen, den die Ergebnisdatei im Zielordner tragen soll, und liefert es zurück.
 */
public final class SignFunction {

	private static final Logger LOG = LogManager.getLogger(SignFunction.class);

	private static final SignFunction INSTANCE = new SignFunction();

	private SignFunction() {
	}

	public static SignFunction getInstance() {
		return INSTANCE;
	}

	/**
	 * CMS-Signatur. Ohne contentFile wird sourceFile signiert und das Ergebnis heißt
	 * "&lt;Name&gt;.p7s"; mit contentFile ist sourceFile eine vorhandene detached Signatur von
	 * contentFile, der der neue Signierer hinzugefügt wird (Ergebnis unter dem Namen von sourceFile).
	 *
	 * @param enveloped true: Inhalt in die Signatur aufnehmen (nicht beim Hinzufügen eines Signierers)
	 */
	public File signCMS(File tempFolder, DetachableFile sourceFile, File contentFile, boolean enveloped,
			SignOptionsBuilder signOptions) throws IOException, CoreException {
		if (contentFile == null) {
			File target = newResultFile(tempFolder, sourceFile.getName() + ".p7s");
			return sign(target, () -> CAdESSigner.signFile(sourceFile, null, enveloped, signOptions, target));
		}
		File target = newResultFile(tempFolder, sourceFile.getName());
		return sign(target, () -> CAdESSigner.signFile(contentFile, sourceFile, enveloped, signOptions, target));
	}

	/**
	 * PDF-Signatur (PAdES) als inkrementelle Erweiterung von sourceFile.
	 */
	public File signPDF(File tempFolder, DetachableFile sourceFile, String resultFileName,
			PDFSignOptionsImpl pdfOptions, SignOptionsBuilder signOptions) throws IOException, CoreException {
		File target = newResultFile(tempFolder, resultFileName);
		return sign(target, () -> PDFSigner.sign(sourceFile, target, pdfOptions, signOptions));
	}

	/**
	 * XML-Signatur (XAdES enveloped) in einer Kopie von sourceFile.
	 */
	public File signXML(File tempFolder, DetachableFile sourceFile, String resultFileName,
			SignOptionsBuilder signOptions) throws IOException, CoreException {
		File target = newResultFile(tempFolder, resultFileName);
		return sign(target, () -> XAdESSigner.sign(sourceFile, signOptions, target));
	}

	private interface Signing {
		void run() throws IOException, CoreException;
	}

	/**
	 * Führt die Signatur aus; bei einem Fehler wird die angefangene Ergebnisdatei gelöscht.
	 */
	private static File sign(File target, Signing signing) throws IOException, CoreException {
		boolean done = false;
		try {
			signing.run();
			done = true;
			return target;
		} finally {
			if (!done) {
				Files.deleteIfExists(target.toPath());
				Files.deleteIfExists(target.getParentFile().toPath());
			}
		}
	}

	private static File newResultFile(File tempFolder, String name) throws IOException {
		File folder = Files.createTempDirectory(tempFolder.toPath(), "sign").toFile();
		// after the move of the result the folder is empty and is removed at exit
		folder.deleteOnExit();
		LOG.debug("signature result {} in {}", name, folder);
		return new File(folder, name);
	}
}
