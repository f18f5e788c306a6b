package de.dalrefen.ecard.client.decrypt.model.formular.process;

import de.dalrefen.ecard.client.decrypt.model.formular.step.SelectDecryptTargetFolderFormular;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;

/**
 * Form of the decrypt process: the encrypted files, the key (or a password), the target folder
 * and whether a ZIP archive is unpacked.
 */
public interface DecryptProcessFormular extends ProcessFormular, SelectFilesFormular, SelectKeysFormular,
		SelectDecryptTargetFolderFormular {

	/**
	 * @return true if the files are decrypted with a password instead of a key, null if not
	 *         chosen yet
	 */
	Boolean usePassword();

	void usePassword(boolean usePassword);

	void removeAllFiles();

	void setSerialnumber(String serialnumber);
}
