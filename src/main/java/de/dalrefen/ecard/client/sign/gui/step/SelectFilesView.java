package de.dalrefen.ecard.client.sign.gui.step;

import de.dalrefen.ecard.client.gui.step.AbstractSelectFilesView;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.sign.control.step.SelectFiles;
import de.dalrefen.ecard.client.sign.gui.SignProcessHelper;
import de.dalrefen.ecard.client.sign.model.formular.process.SignProcessFormular;

import java.io.File;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File list of the sign step "select files": adding by chooser and by drag-and-drop, removing,
 * and rebuilding on a locale change.
 */
public class SelectFilesView extends AbstractSelectFilesView<SelectFiles> {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(SelectFilesView.class);

	private static final String SIGNATURE_SUFFIX = ".p7s";

	public SelectFilesView(SelectFiles step) {
		super(step);
	}

	/**
	 * Makes the process file for a file to be signed. A detached signature "x.p7s" lying next to
	 * its content "x" becomes a file to which a further signer is added: the content is its
	 * detached file, and the form is switched to detached signatures.
	 *
	 * @param formular the form the file is meant for, may be null
	 */
	public static ProcessSignedFile createProcessSignedFile(File file, SignProcessFormular formular) {
		ProcessSignedFile processSignedFile = new ProcessSignedFile(file);
		String path = file.getAbsolutePath();
		if (path.toLowerCase().endsWith(SIGNATURE_SUFFIX)) {
			File content = new File(path.substring(0, path.length() - SIGNATURE_SUFFIX.length()));
			if (content.isFile() && SignProcessHelper.checkCMSDetachedMatch(content, file)) {
				LOG.info("{} is a detached signature of {}", file, content);
				processSignedFile.setDetachedFile(content);
				processSignedFile.multipleCmsSignatures = true;
				if (formular != null) {
					formular.setSignatureType(SignatureType.detachedPKCS7);
				}
			}
		}
		return processSignedFile;
	}

	@Override
	protected Action createAddAction() {
		return Document.getInstance().getActionFactory().createSelectFile(this, "action.selectfile", 0, true, true);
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
	public void stateChanged(ChangeEvent event) {
		if (SwingUtilities.isEventDispatchThread()) {
			super.stateChanged(event);
		} else {
			SwingUtilities.invokeLater(() -> super.stateChanged(event));
		}
	}

	/**
	 * Tells the step's listeners (this table, the navigation) that the file list changed.
	 */
	private void filesChanged() {
		selectFilesStep.formularChanged(new FormularChangedEvent(null));
	}

	@Override
	public void setFileToLoad(final File fileToLoad) {
		if (addFile(fileToLoad)) {
			filesChanged();
		}
	}

	@Override
	public void setFilesToLoad(File[] filesToLoad) {
		if (filesToLoad == null || filesToLoad.length == 0) {
			return;
		}
		boolean added = false;
		for (File file : filesToLoad) {
			added |= addFile(file);
		}
		if (added) {
			filesChanged();
		}
	}

	private boolean addFile(final File fileToLoad) {
		if (fileToLoad == null) {
			return false;
		}
		if (!fileToLoad.isFile()) {
			LOG.warn("{} is not a file", fileToLoad.getName());
			return false;
		}
		if (fileExists(fileToLoad)) {
			LOG.warn("{} is already chosen", fileToLoad.getName());
			return false;
		}
		SignProcessFormular formular = selectFilesStep.getForm() instanceof SignProcessFormular
				? (SignProcessFormular) selectFilesStep.getForm() : null;
		selectFilesStep.addFile(createProcessSignedFile(fileToLoad.getAbsoluteFile(), formular));
		selectFilesStep.setApplicationProperty("last_folder", fileToLoad.getAbsolutePath());
		return true;
	}

	@Override
	public void removeFiles(final Object[] filesToRemove) {
		LOG.debug("removeFiles for {} elements", filesToRemove.length);
		super.removeFiles(filesToRemove);
		filesChanged();
	}
}
