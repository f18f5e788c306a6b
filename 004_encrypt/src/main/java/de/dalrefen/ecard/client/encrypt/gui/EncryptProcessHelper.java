package de.dalrefen.ecard.client.encrypt.gui;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptProcess;
import de.dalrefen.ecard.client.encrypt.model.formular.process.EncryptProcessFormular;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessFileSeen;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fills the form of the encrypt process with the values of a request.
 */
public class EncryptProcessHelper {

	private static final Logger LOG = LogManager.getLogger(EncryptProcessHelper.class);

	/**
	 * Fills the current form of the encrypt process. Values that are null, empty or useDefault
	 * leave the form (and so the stored settings) as they are.
	 *
	 * @param serialnumber serial number of the card to use
	 * @param inputFile paths of the files to encrypt; only existing files are taken
	 * @param createZipArchiv put the files into one ZIP archive before encrypting
	 * @param password encrypt with a password instead of certificates
	 * @param replaceFiles replace the files already in the form instead of adding to them
	 * @return the filled form, or null if there is no encrypt process or form
	 */
	public ProcessFormular fillEncryptFormular(String serialnumber, String[] inputFile,
			TargetFolderType targetFolderType, String outputFolder, BooleanTriState createZipArchiv,
			BooleanTriState password, boolean replaceFiles) {
		ProcessI process = Document.getInstance().getProcessFactory().getProcess(EncryptProcess.PROCESS_NAME);
		if (process == null) {
			return null;
		}
		ProcessFormular processFormular = Document.getInstance().getProcessFactory().getProcessesFormular(process);
		if (!(processFormular instanceof EncryptProcessFormular)) {
			LOG.warn("no encrypt form: {}", processFormular);
			return null;
		}
		EncryptProcessFormular formular = (EncryptProcessFormular) processFormular;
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
		if (createZipArchiv != null && createZipArchiv != BooleanTriState.useDefault) {
			formular.createZipArchiv(createZipArchiv == BooleanTriState.yes);
		}
		if (password != null && password != BooleanTriState.useDefault) {
			formular.usePassword(password == BooleanTriState.yes);
		}
		formular.setSerialnumber(serialnumber);
		LOG.info("encrypt form filled: {} files", formular.getSelectedFiles().size());
		return formular;
	}
}
