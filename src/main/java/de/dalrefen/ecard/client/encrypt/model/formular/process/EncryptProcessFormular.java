package de.dalrefen.ecard.client.encrypt.model.formular.process;

import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectTargetFolderFormular;

/**
 * Form of the encrypt process: the files, the recipient certificates (or a password), the target
 * folder and whether the files are put into one ZIP archive before encrypting.
 */
public interface EncryptProcessFormular extends ProcessFormular, SelectFilesFormular, SelectKeysFormular,
		SelectTargetFolderFormular {

	/**
	 * @return true if the files are encrypted with a password instead of certificates, null if
	 *         not chosen yet
	 */
	Boolean usePassword();

	void usePassword(boolean usePassword);

	/**
	 * @return true if the files are zipped into one archive before encrypting, null if not chosen
	 *         yet
	 */
	Boolean createZipArchiv();

	void createZipArchiv(boolean createZipArchiv);

	void removeAllFiles();

	void setSerialnumber(String serialnumber);
}
