package de.dalrefen.ecard.client.model.formular;

import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectTargetFolderFormular;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the forms of the processes share: the chosen files, the skipped steps and the target
 * folder. Null values mean "not chosen yet"; the steps then take their stored settings.
 *
 * @param <T> type of the chosen files
 */
public abstract class AbstractProcessFormular<T> implements ProcessFormular, SelectTargetFolderFormular {

	protected final List<T> selectedFiles = new CopyOnWriteArrayList<>();

	private final Set<StepName> skippedSteps = EnumSet.noneOf(StepName.class);

	private String targetFolder;

	private String localCopyFolder;

	private TargetFolderType targetFolderType;

	protected AbstractProcessFormular() {
	}

	/**
	 * Copies the files (the same file objects), the skipped steps and the folder choice.
	 */
	protected AbstractProcessFormular(AbstractProcessFormular<T> formular) {
		selectedFiles.addAll(formular.selectedFiles);
		skippedSteps.addAll(formular.skippedSteps);
		targetFolder = formular.targetFolder;
		localCopyFolder = formular.localCopyFolder;
		targetFolderType = formular.targetFolderType;
	}

	/**
	 * Sets the skipped steps and the folder choice back; the chosen files stay.
	 */
	@Override
	public void setDefault() {
		skippedSteps.clear();
		targetFolder = null;
		localCopyFolder = null;
		targetFolderType = null;
	}

	public List<T> getSelectedFiles() {
		return selectedFiles;
	}

	public void addSelectedFile(T file) {
		if (file != null) {
			selectedFiles.add(file);
		}
	}

	public boolean removeSelectedFile(T file) {
		return selectedFiles.remove(file);
	}

	public void removeAllFiles() {
		selectedFiles.clear();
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
}
