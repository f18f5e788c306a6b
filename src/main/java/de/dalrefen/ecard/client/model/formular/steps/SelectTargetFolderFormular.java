/*
 * Form part for the results location: a target folder, a local copy folder and the folder type,
 * each with getter and setter; being skippable, its step can be left out.
 */
package de.dalrefen.ecard.client.model.formular.steps;

import de.dalrefen.ecard.client.model.TargetFolderType;

/**
 * Form part holding where results are written.
 */
public interface SelectTargetFolderFormular extends SkippableStepFormular {

	String getTargetFolder();

	void setTargetFolder(String targetFolder);

	String getLocalCopyFolder();

	void setLocalCopyFolder(String localCopyFolder);

	TargetFolderType getTargetFolderType();

	void setTargetFolderType(TargetFolderType targetFolderType);
}
