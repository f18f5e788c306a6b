/*
 * Connects the shared file-list view to the verify SelectFiles step, which handles the add action,
 * the list and all removals. Chosen or dropped files go through setFilesToLoad. It drops entries
 * that are not files or are already listed, then lets VerifyProcessHelper.createProcessSignedFiles
 * pair detached signatures with their content before each entry is added to the step.
 */
package de.dalrefen.ecard.client.verify.gui.step;

import de.dalrefen.ecard.client.gui.step.AbstractSelectFilesView;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.verify.control.step.SelectFiles;
import de.dalrefen.ecard.client.verify.gui.VerifyProcessHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File list of the verify select-files step: adding by chooser and by drag-and-drop, removing,
 * rebuilding on locale change. A detached signature added here gets its content file (the file of
 * the same name without the signature suffix) as detached file.
 */
public class SelectFilesView extends AbstractSelectFilesView<SelectFiles> {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(SelectFilesView.class);

	public SelectFilesView(SelectFiles step) {
		super(step);
	}

	@Override
	protected Action createAddAction() {
		return Document.getInstance().getActionFactory().createSelectSignedFile(this, "action.selectfile");
	}

	@Override
	protected List<ProcessSignedFile> getFiles() {
		return selectFilesStep.getFiles();
	}

	@Override
	protected void removeFile(ProcessSignedFile file) {
		selectFilesStep.removeFile(file);
	}

	@Override
	protected void removeAllFiles() {
		selectFilesStep.removeAllFiles();
	}

	@Override
	public void setFileToLoad(final File fileToLoad) {
		// A single file becomes a one-element array, and null stays null, which setFilesToLoad
		// then ignores.
		setFilesToLoad(fileToLoad != null ? new File[] {fileToLoad} : null);
	}

	@Override
	public void setFilesToLoad(File[] filesToLoad) {
		if (filesToLoad == null || filesToLoad.length == 0) {
			return;
		}
		List<File> files = new ArrayList<>();
		for (File file : filesToLoad) {
			if (!file.isFile()) {
				LOG.warn("{} is not a file", file.getName());
			} else if (fileExists(file)) {
				LOG.warn("{} is already selected", file.getName());
			} else {
				files.add(file);
			}
		}
		// Pairing runs over the whole batch. A content file chosen together with its detached
		// signature therefore becomes only that signature's detached file and gets no entry of its
		// own.
		for (ProcessSignedFile processSignedFile : VerifyProcessHelper.createProcessSignedFiles(files)) {
			selectFilesStep.addFile(processSignedFile);
			// "last_folder" is overwritten for each entry, so after the loop it holds the path of
			// the last file added.
			selectFilesStep.setApplicationProperty("last_folder", processSignedFile.getFile().getAbsolutePath());
		}
	}
}
