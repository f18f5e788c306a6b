package de.dalrefen.ecard.client.decrypt.model.formular.step;

import de.dalrefen.ecard.client.model.formular.steps.SelectTargetFolderFormular;

/**
 * Target folder of the decryption and whether a ZIP archive made by the encrypt process is
 * unpacked after decrypting.
 */
public interface SelectDecryptTargetFolderFormular extends SelectTargetFolderFormular {

	/**
	 * @return true if a decrypted ZIP archive is unpacked, null if not chosen yet
	 */
	Boolean extractZipArchiv();

	void extractZipArchiv(boolean extractZipArchiv);
}
