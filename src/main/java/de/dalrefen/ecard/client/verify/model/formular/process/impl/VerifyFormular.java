package de.dalrefen.ecard.client.verify.model.formular.process.impl;

import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.formular.AbstractProcessFormular;
import de.dalrefen.ecard.client.verify.model.formular.process.VerifyProcessFormular;

/**
 * The form of one verify run. The folder choice starts empty (null), so that the options step
 * fills it from the saved settings.
 */
public class VerifyFormular extends AbstractProcessFormular<ProcessSignedFile> implements VerifyProcessFormular {

	public VerifyFormular() {
	}

	/**
	 * Copies the files (the same file objects) and the folder choice of the given form.
	 */
	public VerifyFormular(VerifyFormular formular) {
		super(formular);
	}

	@Override
	public void setDefault() {
		super.setDefault();
		selectedFiles.clear();
	}

	@Override
	public void setFileAsSeen(ProcessSignedFile file) throws SignerException {
		file.setSeen(true);
	}

	@Override
	public TargetFolderType getVerifyReportTargetFolderType() {
		TargetFolderType targetFolderType = getTargetFolderType();
		return targetFolderType != null && targetFolderType != TargetFolderType.useDefault ? targetFolderType
				: TargetFolderType.sameAsSourceFolder;
	}

	@Override
	public String getVerifyReportTargetFolder() {
		return getTargetFolder();
	}
}
