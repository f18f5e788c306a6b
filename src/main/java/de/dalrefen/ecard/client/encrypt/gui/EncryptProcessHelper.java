package de.dalrefen.ecard.client.encrypt.gui;

import de.dalrefen.ecard.client.decrypt.model.formular.process.impl.CryptFormular;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptProcess;
import de.dalrefen.ecard.client.encrypt.model.formular.process.impl.EncryptFormular;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;

/**
 * Fills the form of the encrypt process with the values of a request.
 */
public class EncryptProcessHelper {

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
		EncryptFormular formular = CryptFormular.fill(EncryptProcess.PROCESS_NAME, EncryptFormular.class, serialnumber,
				inputFile, targetFolderType, outputFolder, password, replaceFiles);
		if (formular != null && createZipArchiv != null && createZipArchiv != BooleanTriState.useDefault) {
			formular.createZipArchiv(createZipArchiv == BooleanTriState.yes);
		}
		return formular;
	}
}
