package de.dalrefen.ecard.client.verify.model.formular.process;

import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectSignedFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectTargetFolderFormular;

/**
 * Form of the verify process: the signed files to check (with their detached content) and the
 * folder the protocols are written to. The target folder of this form is the report folder.
 */
public interface VerifyProcessFormular extends ProcessFormular, SelectSignedFilesFormular, SelectTargetFolderFormular {

	/**
	 * @return where the protocols are written; sameAsSourceFolder while nothing is chosen
	 */
	TargetFolderType getVerifyReportTargetFolderType();

	/**
	 * @return the folder for the protocols when the type is oneSpecial
	 */
	String getVerifyReportTargetFolder();

	/**
	 * Removes every selected file.
	 */
	void removeAllFiles();
}
