package de.dalrefen.ecard.client.model.formular.steps;

import de.dalrefen.ecard.client.model.ProcessFileSeen;

import java.util.List;

/**
 * Form part holding the files chosen for a process.
 */
public interface SelectFilesFormular extends StepFormular {

	List<ProcessFileSeen> getSelectedFiles();

	void addSelectedFile(ProcessFileSeen file);

	boolean removeSelectedFile(ProcessFileSeen file);
}
