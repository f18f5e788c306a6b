package de.dalrefen.ecard.client.decrypt.gui;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptProcess;
import de.dalrefen.ecard.client.decrypt.model.formular.process.DecryptProcessFormular;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessFileSeen;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fills the form of the decrypt process with the values of a request.
 */
public class DecryptProcessHelper {

	private static final Logger LOG = LogManager.getLogger(DecryptProcessHelper.class);

	/**
	 * Fills the current form of the decrypt process. Values that are null, empty or useDefault
	 * leave the form (and so the stored settings) as they are.
	 *
	 * @param serialnumber serial number of the card to use
	 * @param inputFile paths of the files to decrypt; only existing files are taken
	 * @param extractZipArchiv unpack a decrypted ZIP archive
	 * @param password decrypt with a password instead of a key
	 * @param replaceFiles replace the files already in the form instead of adding to them
	 * @return the filled form, or null if there is no decrypt process or form
	 */
	public ProcessFormular fillDecryptFormular(String serialnumber, String[] inputFile,
			TargetFolderType targetFolderType, String outputFolder, BooleanTriState extractZipArchiv,
			BooleanTriState password, boolean replaceFiles) {
		ProcessI process = Document.getInstance().getProcessFactory().getProcess(DecryptProcess.PROCESS_NAME);
		if (process == null) {
			return null;
		}
		ProcessFormular processFormular = Document.getInstance().getProcessFactory().getProcessesFormular(process);
		if (!(processFormular instanceof DecryptProcessFormular)) {
			LOG.warn("no decrypt form: {}", processFormular);
			return null;
		}
		DecryptProcessFormular formular = (DecryptProcessFormular) processFormular;
		if (replaceFiles) {
			formular.removeAllFiles();
		}
		if (inputFile != null) {
			for (String path : inputFile) {
				File file = path != null ? new File(path) : null;
				if (file == null || !file.isFile()) {
					LOG.warn("not a file: {}", path);
				} else if (formular.getSelectedFiles().stream()
						.noneMatch(selected -> selected.getFile().getAbsolutePath().equals(file.getAbsolutePath()))) {
					formular.addSelectedFile(new ProcessFileSeen(file));
				}
			}
		}
		if (targetFolderType != null && targetFolderType != TargetFolderType.useDefault) {
			formular.setTargetFolderType(targetFolderType);
		}
		if (outputFolder != null && !outputFolder.isEmpty()) {
			formular.setTargetFolder(outputFolder);
		}
		if (extractZipArchiv != null && extractZipArchiv != BooleanTriState.useDefault) {
			formular.extractZipArchiv(extractZipArchiv == BooleanTriState.yes);
		}
		if (password != null && password != BooleanTriState.useDefault) {
			formular.usePassword(password == BooleanTriState.yes);
		}
		formular.setSerialnumber(serialnumber);
		LOG.info("decrypt form filled: {} files", formular.getSelectedFiles().size());
		return formular;
	}
}
