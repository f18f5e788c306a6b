package de.dalrefen.ecard.client.action;

import de.dalrefen.ci.asn1.cms.CMSSignedData;
import de.dalrefen.ci.asn1.cms.EncapsulatedContentInfo;
import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.HashedFile;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.ViewableProcessFile;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.uom.validate.SignatureValidationResult;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.bouncycastle.cms.CMSException;

/**
 * Öffnet eine geladene Datei im Viewer des Systems oder verifiziert eine
 * signierte Datei.
 *
 */
public class ShowFileAction extends AbstractSignerAction {

	private static final long serialVersionUID = -6467537194059882552L;

	/**
	 * Actionkey for die Internationalisierung.
	 */
	private static final String ACTION_NAME_KEY = "action.showfile";

	private final transient ViewFilesAction viewFileAction;

	public ShowFileAction(Component parent, ViewFilesAction viewFileAction) {
		super(ACTION_NAME_KEY, parent);
		this.viewFileAction = viewFileAction;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {

		LOG.trace("-- Event : {} ", evt);
		List<ViewableProcessFile> allFiles = viewFileAction.getFiles();

		for (ViewableProcessFile pfs : allFiles) {
			LOG.trace("- Datei : {}", pfs.getFile().getAbsolutePath());
			if (pfs instanceof ProcessSignedFile) {
				ProcessSignedFile signedFile = (ProcessSignedFile) pfs;
				File detachedFile = signedFile.getDetachedFile();
				// Signed files take the same path whether or not a detached file is present. Both
				// paths end in showFile on the signed file itself.
				if (detachedFile == null) {
					LOG.trace("");
					showFile(signedFile.getFile());
				} else {
					showSignedDetachedFile(signedFile);
				}
				continue;
			}
			LOG.trace("");
			showFile(pfs.getFile());
		}
	}

	private void showSignedDetachedFile(ProcessSignedFile pfs) {

		showFile(pfs.getFile());
	}

	/**
	 * Überprüft die HashWerte der Dateien, ob der Member "digest" noch gesetzt
	 * ist, ansonsten wird er gesetzt. Das Ergebnis des Anzeigens wird über
	 * <code>viewFileAction.setShowSuccess</code> gesetzt.
	 *
	 * @param file
	 *            Anzuzeigende Datei.
	 */
	private void showFile(HashedFile file) {
		// The SHA-256 digest is computed only once per file and kept on it.
		if (file.getDigest() == null) {
			file.setDigest(Utils.createSHA256Hash(file));
		}
		LOG.trace("-- show file : {}", file.getAbsolutePath());
		// Wenn ein Fehler geloggt wird, wird auf false gesetzt.
		viewFileAction.setShowSuccess(openWithSystem(file));
	}

	/**
	 * Ruft {@link Utils#openFile(File)} auf. Es wird eine ggf. vorhandene
	 * signature verifiziert. Es wird true zu rück gegeben, wenn die Datei
	 * angezeigt wurde.
	 *
	 * @param file
	 *            - Anzuzeigende Datei
	 * @return True - wenn fehlerfreie Anzeige.
	 */
	private boolean openWithSystem(File file) {
		LOG.info("-- open with system : {}", file.getAbsolutePath());
		try {
			// CMS files are first verified and their embedded content is opened. If that fails,
			// the container file itself is opened instead.
			if (Utils.isCMSFile(file.getName())) {
				LOG.trace("-- verify -> cms content -> open : {}", file.getName());
				if (openCMSFile(file)) {
					return true;
				}
			} else {
				LOG.trace("- kein cms file : {}", file.getName());
			}
			LOG.trace("-- open : {}", file.getName());
			Utils.openFile(file);
			viewFileAction.setShowSuccess(true);
			LOG.info("- open done : {}", file.getName());
			return true;
		} catch (Exception io) {
			// Any error shows the failure message and reports false. showFile then stores that
			// same result again.
			viewFileAction.setShowSuccess(false);
			Document.getInstance().displayRedundantMessages(parent,
					"showfile.failure", 1);
			return false;
		}
	}

	private boolean openCMSFile(File file) {
		try {
			// The embedded content is written and opened only after every signature passed the
			// math check.
			Utils.openFile(verifySignature(file));
			viewFileAction.setShowSuccess(true);
			LOG.trace("- verify -> open done : {}", file.getName());
			return true;
		} catch (Exception ex) {
			LOG.error("- verify -> open failed : {}", file.getName());
			LOG.error("", ex);
			return false;
		}
	}

	/**
	 * Verifiziert die übergebenen File, und wirft eine Exception sobald die
	 * Signatur nicht korrekt ist.
	 *
	 * @param signatureFile
	 *            Signatur Container cms
	 * @return signedContent Richtige Zieldatei, die vorher im cms eingebettet war
	 * @throws Exception
	 */
	private static File verifySignature(File signatureFile) throws Exception {
		LOG.trace("- {}", signatureFile.getAbsolutePath());
		SignerValidationProcessor processor = SignerValidationProcessor.getInstance();

		ValidateResponse response = processor.verifyEnvelopedCMS(signatureFile);

		List<? extends SignatureValidationResult> svr =
				response.getDocumentValidationResult().getSignatureValidationResults();

		// One signature whose math check is not TOTAL_PASSED rejects the whole file. With no
		// signatures at all, the check passes.
		for (SignatureValidationResult signatureValidationResult : svr) {
			MajorTotalResult integrity = signatureValidationResult.getSignatureMathCheck().getMajor();

			if (MajorTotalResult.TOTAL_PASSED != integrity) {
				throw new CMSException("invaild cms file");
			}
		}

		/*
		 * Eingebetteten Inhalt in eine temporäre Datei mit noch nicht
		 * vergebenem Namen schreiben.
		 */
		String tmpFileName = signatureFile.getName();
		// The last extension is removed, so "report.pdf.p7m" becomes "report.pdf". A name without
		// a dot makes substring throw, which openCMSFile turns into the fallback.
		tmpFileName = tmpFileName.substring(0, tmpFileName.lastIndexOf('.'));

		File tmpFile = new File(Step.getTempFolder(), tmpFileName);
		int counter = 1;
		String suffix = "";
		String prefix = tmpFileName;
		// A dot at index 0 or 1 does not count as an extension separator. For example, "a.pdf"
		// gets the counter at the end, as "a.pdf (1)".
		if (tmpFileName.lastIndexOf(".") > 1) {
			suffix = tmpFileName.substring(tmpFileName.lastIndexOf("."));
			prefix = tmpFileName.substring(0, tmpFileName.lastIndexOf("."));
		}
		// Existing files are never overwritten. "report.pdf" is tried first, then "report
		// (1).pdf", "report (2).pdf" and so on.
		while (tmpFile.exists()) {
			tmpFile = new File(tmpFile.getParentFile(), prefix + " (" + counter++ + ")" + suffix);
		}

		// The extracted content is removed when the JVM exits.
		tmpFile.deleteOnExit();

		// The container is parsed again from the file here, after validation, and its embedded
		// content is what gets written.
		CMSSignedData signedData = new CMSSignedData(signatureFile);
		EncapsulatedContentInfo encapsulatedContentInfo = signedData.getSignedData()
				.getEncapsulatedContentInfo();
		try (OutputStream os = new FileOutputStream(tmpFile)) {
			encapsulatedContentInfo.writeContent(os);
		}
		LOG.trace("- {}", tmpFile.getAbsolutePath());
		return tmpFile;
	}
}
