/*
 * Form part of the signing or verifying step: the step reads and changes the chosen signed files
 * through it and can mark a file as seen, which may fail.
 */
package de.dalrefen.ecard.client.model.formular.steps;

import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.error.SignerException;

import java.util.List;

/**
 * Form part holding the files chosen for signing or verifying.
 */
public interface SelectSignedFilesFormular extends StepFormular {

	List<ProcessSignedFile> getSelectedFiles();

	void addSelectedFile(ProcessSignedFile file);

	boolean removeSelectedFile(ProcessSignedFile file);

	void setFileAsSeen(ProcessSignedFile file) throws SignerException;
}
