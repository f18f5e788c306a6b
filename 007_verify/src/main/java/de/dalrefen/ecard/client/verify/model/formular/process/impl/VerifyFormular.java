package de.dalrefen.ecard.client.verify.model.formular.process.impl;

import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.verify.model.formular.process.VerifyProcessFormular;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The form of one verify run. The folder choice starts empty (null), so that the options step
 * fills it from the saved settings.
 */
public class VerifyFormular implements VerifyProcessFormular {

	private final List<ProcessSignedFile> selectedFiles = new CopyOnWriteArrayList<>();

	private TargetFolderType targetFolderType;

	private String targetFolder;

	private String localCopyFolder;

	private final Set<StepName> skippedSteps = EnumSet.noneOf(StepName.class);

	public VerifyFormular() {
	}

	/**
	 * Copies the files (the same file objects) and the folder choice of the given form.
	 */
	public VerifyFormular(VerifyFormular formular) {
		selectedFiles.addAll(formular.selectedFiles);
		targetFolderType = formular.targetFolderType;
		targetFolder = formular.targetFolder;
		localCopyFolder = formular.localCopyFolder;
		skippedSteps.addAll(formular.skippedSteps);
	}

	@Override
	public void setDefault() {
		selectedFiles.clear();
		targetFolderType = null;
		targetFolder = null;
		localCopyFolder = null;
		skippedSteps.clear();
	}

	@Override
	public List<ProcessSignedFile> getSelectedFiles() {
		return selectedFiles;
	}

	@Override
	public void addSelectedFile(ProcessSignedFile file) {
		if (file != null) {
			selectedFiles.add(file);
		}
	}

	@Override
	public boolean removeSelectedFile(ProcessSignedFile file) {
		return selectedFiles.remove(file);
	}

	@Override
	public void removeAllFiles() {
		selectedFiles.clear();
	}

	@Override
	public void setFileAsSeen(ProcessSignedFile file) throws SignerException {
		file.setSeen(true);
	}

	@Override
	public TargetFolderType getVerifyReportTargetFolderType() {
		return targetFolderType != null && targetFolderType != TargetFolderType.useDefault ? targetFolderType
				: TargetFolderType.sameAsSourceFolder;
	}

	@Override
	public String getVerifyReportTargetFolder() {
		return targetFolder;
	}

	@Override
	public String getTargetFolder() {
		return targetFolder;
	}

	@Override
	public void setTargetFolder(String targetFolder) {
		this.targetFolder = targetFolder;
	}

	@Override
	public String getLocalCopyFolder() {
		return localCopyFolder;
	}

	@Override
	public void setLocalCopyFolder(String localCopyFolder) {
		this.localCopyFolder = localCopyFolder;
	}

	@Override
	public TargetFolderType getTargetFolderType() {
		return targetFolderType;
	}

	@Override
	public void setTargetFolderType(TargetFolderType targetFolderType) {
		this.targetFolderType = targetFolderType;
	}

	@Override
	public boolean skipStep(StepName stepName) {
		return skippedSteps.contains(stepName);
	}

	@Override
	public void skipStep(boolean skip, StepName stepName) {
		if (skip) {
			skippedSteps.add(stepName);
		} else {
			skippedSteps.remove(stepName);
		}
	}
}
