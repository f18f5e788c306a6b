package de.dalrefen.ecard.client.decrypt.gui;

import de.dalrefen.ecard.client.decrypt.model.formular.process.impl.CryptFormular;
import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptProcess;
import de.dalrefen.ecard.client.decrypt.model.formular.process.impl.DecryptFormular;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;

/**
 * Fills the form of the decrypt process with the values of a request.
 */
public class DecryptProcessHelper {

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
		DecryptFormular formular = CryptFormular.fill(DecryptProcess.PROCESS_NAME, DecryptFormular.class, serialnumber,
				inputFile, targetFolderType, outputFolder, password, replaceFiles);
		if (formular != null && extractZipArchiv != null && extractZipArchiv != BooleanTriState.useDefault) {
			formular.extractZipArchiv(extractZipArchiv == BooleanTriState.yes);
		}
		return formular;
	}
}
