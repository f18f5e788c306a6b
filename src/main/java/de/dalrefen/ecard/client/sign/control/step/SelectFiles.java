package de.dalrefen.ecard.client.sign.control.step;

import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.formular.steps.SelectSignedFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.gui.step.SelectFilesView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step class to list all the selected files of the user which will be signed in
 * this sign process. The list will be handled by a list of
 * {@link ProcessSignedFile} s.
 */

public class SelectFiles extends Step {

	private static final Logger log = LoggerFactory.getLogger(SelectFiles.class);
	protected SelectSignedFilesFormular formular;

	/**
	 * Creates a new {@link SelectFiles} step.
	 **/
	public SelectFiles() {
		super(StepFactory.StepName.selectfiles);
	}

	/**
	 * Sets a new {@link SelectFilesView} as {@code jComponent}.
	 * 
	 * @see de.dalrefen.ecard.client.control.step.Step#setJComponent()
	 **/
	@Override
	public void setJComponent() {
		this.viewPanel = new SelectFilesView(this);
	}

	/**
	 * @return {@code files} list
	 **/
	public List<ProcessSignedFile> getFiles() {
		// This never returns null. With no formular or no selection it returns a new empty list
		// that is not attached to the formular, so changing that list does not change the
		// selection.
		List<ProcessSignedFile> files = null;
		if (formular != null) {
			files = formular.getSelectedFiles();
		}
		if (files == null) {
			files = new ArrayList<ProcessSignedFile>();
		}

		return files;
	}

	/**
	 * Adds the {@code file} object as {@code ProcessSignedFile} to the
	 * containing list.
	 * 
	 * @param file
	 **/
	public void addFile(ProcessSignedFile file) {
		// A null file is ignored; otherwise its absolute path is logged at trace level.
		if (file != null) {
			log.trace(file.getFile().getAbsolutePath());
		} else {
			return;
		}

		formular.addSelectedFile(file);

	}

	/**
	 * Adds the {@code file} objects as {@code ProcessSignedFile} to the
	 * containing list.
	 * 
	 * @param files
	 *            array of files
	 **/
	public void addFiles(ProcessSignedFile[] files) {
		// A null or empty array does nothing. Unlike addFile, the elements themselves are passed
		// on without a null check.
		if (files == null || files.length == 0)
			return;

		for (ProcessSignedFile processSignedFile : files) {
			formular.addSelectedFile(processSignedFile);
		}
	}

	/**
	 * Removes the {@code file} object from the containing list.
	 * 
	 * @param fileToRemove
	 *            file to remove
	 * @return true if remove was successful
	 **/
	public boolean removeFile(ProcessSignedFile fileToRemove) {
		return formular.removeSelectedFile(fileToRemove);
	}

	/**
	 * Removes all {@code files}.
	 * 
	 * @return {@code true} if the formular has a list of selected files
	 **/
	public boolean removeAllFiles() {
		if (formular != null && formular.getSelectedFiles() != null) {
			// The loop runs over a copy, so removals in the formular cannot disturb it. The method
			// returns true even when the selection was already empty.
			List<ProcessSignedFile> filesToRemove = new ArrayList<ProcessSignedFile>(formular.getSelectedFiles());
			for (ProcessSignedFile file : filesToRemove) {
				formular.removeSelectedFile(file);
			}
			return true;
		}
		return false;
	}

	@Override
	public StepFormular getForm() {
		return formular;
	}

	@Override
	public boolean isStateComplete() {
		// The step counts as complete once at least one file is selected.
		return !getFiles().isEmpty();

	}

	/**
	 * Marks the file as seen; errors are reported to the document.
	 * 
	 * @param selectedFile
	 */
	public void setFileAsSeen(ProcessSignedFile selectedFile) {
		try {
			// A SignerException is reported to the document instead of being passed to the caller.
			formular.setFileAsSeen(selectedFile);
		} catch (SignerException e) {
			Document.getInstance().reportError(e, false);
		}
	}

	@Override
	public boolean setProcessFormular(StepFormular stepFormular) {
		// The type is checked before super is called, so a formular of the wrong type leaves the
		// step unchanged.
		if (!(stepFormular instanceof SelectSignedFilesFormular)) {
			return false;
		}
		if (!super.setProcessFormular(stepFormular)) {
			return false;
		}
		this.formular = (SelectSignedFilesFormular) stepFormular;

		// Listeners are told about a selection that the formular already holds, so the views show
		// it; nothing is sent when there is none.
		if (formular.getSelectedFiles() != null) {
			notifyAllStateChangeListener(formular.getSelectedFiles(), null);
		}

		return true;
	}

	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<String, LicenceTyp>();

		// By default the step and its add and remove functions are enabled; each key is the step's
		// licence key plus a suffix.
		processLicenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/addfiles", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/removefiles", LicenceTyp.enable);
		return processLicenceTypes;
	}

}
