/*
 * Keeps the files chosen in this step inside a SelectFilesFormular. The step receives that form
 * through setProcessFormular, and each add and remove call then modifies it. Adding a single file
 * and attaching a form that already has files both notify the state-change listeners. addFiles,
 * removeFile and removeAllFiles do not. The step counts as complete once the form holds at least
 * one file.
 */
package de.dalrefen.ecard.client.decrypt.control.step;

import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.decrypt.gui.step.SelectFilesView;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessFileSeen;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.formular.steps.SelectFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectFiles extends Step {

	protected SelectFilesFormular formular;

	public SelectFiles() {
		super(StepFactory.StepName.selectfiles);
	}

	@Override
	public void setJComponent() {
		viewPanel = new SelectFilesView(this);
	}

	/**
	 * Liefert alle Dateien im ProcessStep
	 * 
	 * @return Liste der ausgewählten Dateien
	 */
	public List<ProcessFileSeen> getFiles() {
		// With no form attached, or a form without a list, a new empty list is returned, so
		// callers never get null. Otherwise the form's own list is returned.
		List<ProcessFileSeen> files = null;
		if (formular != null) {
			files = formular.getSelectedFiles();
		}
		if (files == null) {
			files = new ArrayList<ProcessFileSeen>();
		}
		return files;
	}

	public void addFile(ProcessFileSeen file) {
		if (file == null) {
			return;
		}
		// Expects setProcessFormular to have attached a form before files are added.
		formular.addSelectedFile(file);
		// Listeners get null first and the added file second, the reverse of the call made in
		// setProcessFormular.
		notifyAllStateChangeListener(null, file);
	}

	public void addFiles(ProcessFileSeen[] files) {
		if (files == null || files.length == 0) {
			return;
		}
		for (ProcessFileSeen file : files) {
			formular.addSelectedFile(file);
		}
	}

	/**
	 * Entfernt eine Datei
	 * 
	 * @param fileToRemove
	 *            zu entfernende Datei
	 */
	public boolean removeFile(ProcessFileSeen fileToRemove) {
		return formular.removeSelectedFile(fileToRemove);
	}

	public boolean removeAllFiles() {
		if (formular == null || formular.getSelectedFiles() == null) {
			return false;
		}
		// Iterates over a copy so that removing from the form's own list cannot disturb the loop.
		List<ProcessFileSeen> filesToRemove = new ArrayList<ProcessFileSeen>(formular.getSelectedFiles());
		for (ProcessFileSeen file : filesToRemove) {
			formular.removeSelectedFile(file);
		}
		return true;
	}

	@Override
	public StepFormular getForm() {
		return formular;
	}

	@Override
	public boolean setProcessFormular(StepFormular formular) {
		if (!(formular instanceof SelectFilesFormular)) {
			return false;
		} else {
			// The form is stored only after the base class accepts it. On rejection the previously
			// held form stays in place.
			if (!super.setProcessFormular(formular)) {
				return false;
			}
			this.formular = (SelectFilesFormular) formular;
			if (this.formular.getSelectedFiles() != null) {
				notifyAllStateChangeListener(this.formular.getSelectedFiles(), null);
			}
			return true;
		}
	}

	@Override
	public boolean isStateComplete() {
		// Goes through getFiles, so having no form and having an empty list both give false.
		return !getFiles().isEmpty();
	}

	public void setFileAsSeen(ProcessFileSeen file) {
		try {
			// A failure is passed to Document.reportError with false as the second argument and is
			// not rethrown.
			file.setSeen(true);
		} catch (SignerException e) {
			Document.getInstance().reportError(e, false);
		}
	}

	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<String, LicenceTyp>();
		// By default the step itself and its addfiles and removefiles sub-keys are enabled.
		processLicenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/addfiles", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/removefiles", LicenceTyp.enable);
		return processLicenceTypes;
	}
}
