/*
 * Keeps the verify step's signed files in the SelectSignedFilesFormular set through
 * setProcessFormular and holds no list of its own, so every read and change goes to that form.
 * addFile and removeFile change the form and then notify the state-change listeners with the old
 * and new value, while removeAllFiles works on a copy of the list and sends no notification. The
 * step is complete once getFiles returns a non-empty list. addFile, removeFile and setFileAsSeen
 * dereference the form without a check, so a form must be set before they are called.
 */
package de.dalrefen.ecard.client.verify.control.step;

import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.formular.steps.SelectSignedFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.verify.gui.step.SelectFilesView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Step that keeps the signed files to verify (each with its detached content, if any) in the
 * SelectSignedFilesFormular of the process.
 */
public class SelectFiles extends Step {

	private static final Logger LOG = LogManager.getLogger(SelectFiles.class);

	/**
	 * Null until setProcessFormular accepts a form of this type; it is set only after the
	 * superclass has also accepted it.
	 */
	protected SelectSignedFilesFormular formular;

	public SelectFiles() {
		super(StepFactory.StepName.selectfiles);
	}

	@Override
	public void setJComponent() {
		viewPanel = new SelectFilesView(this);
	}

	/**
	 * @return the selected files; never null (an empty list when there is no form)
	 */
	public List<ProcessSignedFile> getFiles() {
		List<ProcessSignedFile> files = null;
		if (formular != null) {
			files = formular.getSelectedFiles();
		}
		if (files == null) {
			files = new ArrayList<>();
		}
		return files;
	}

	public void addFile(ProcessSignedFile file) {
		if (file == null) {
			return;
		}
		LOG.trace(file.getFile().getAbsolutePath());
		formular.addSelectedFile(file);
		notifyAllStateChangeListener(null, file);
	}

	public boolean removeFile(ProcessSignedFile fileToRemove) {
		boolean removed = formular.removeSelectedFile(fileToRemove);
		notifyAllStateChangeListener(fileToRemove, null);
		return removed;
	}

	public boolean removeAllFiles() {
		if (formular == null || formular.getSelectedFiles() == null) {
			return false;
		}
		// The loop walks a copy because removeSelectedFile shrinks the form's own list. The method
		// returns true even when that list was already empty.
		for (ProcessSignedFile file : new ArrayList<>(formular.getSelectedFiles())) {
			formular.removeSelectedFile(file);
		}
		return true;
	}

	/**
	 * Marks the file as seen; errors are reported to the document.
	 */
	public void setFileAsSeen(ProcessSignedFile selectedFile) {
		try {
			formular.setFileAsSeen(selectedFile);
		} catch (SignerException e) {
			Document.getInstance().reportError(e, false);
		}
	}

	@Override
	public StepFormular getForm() {
		return formular;
	}

	@Override
	public boolean setProcessFormular(StepFormular stepFormular) {
		// The type test comes first, so a form of another type is refused without ever reaching
		// super.setProcessFormular.
		if (!(stepFormular instanceof SelectSignedFilesFormular) || !super.setProcessFormular(stepFormular)) {
			return false;
		}
		this.formular = (SelectSignedFilesFormular) stepFormular;
		// The new value is the form's whole file list rather than one file as in addFile, and the
		// old value is null.
		notifyAllStateChangeListener(null, formular.getSelectedFiles());
		return true;
	}

	@Override
	public boolean isStateComplete() {
		return !getFiles().isEmpty();
	}

	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<>();
		// Three keys, all enabled: the step key and its "/addfiles" and "/removefiles" sub-keys.
		// With the key "k", the map holds "k", "k/addfiles" and "k/removefiles".
		processLicenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/addfiles", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/removefiles", LicenceTyp.enable);
		return processLicenceTypes;
	}
}
