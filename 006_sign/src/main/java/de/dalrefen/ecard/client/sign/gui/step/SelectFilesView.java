package de.dalrefen.ecard.client.sign.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.DropSelectedFileHandler;
import de.dalrefen.ecard.client.action.RemoveFileHandler;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.gui.view.component.CurvedBorder;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.gui.view.component.table.FileDropTargetHandler;
import de.dalrefen.ecard.client.gui.view.component.table.processfile.ProcessFileTableFactory;
import de.dalrefen.ecard.client.gui.view.component.table.processfile.ProcessFileTableI;
import de.dalrefen.ecard.client.gui.view.component.table.processfile.ProcessFileTableListenerFactory;
import de.dalrefen.ecard.client.gui.view.component.table.processfile.ProcessFileTableModelI;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.ViewableProcessFile;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.control.step.SelectFiles;
import de.dalrefen.ecard.client.sign.gui.SignProcessHelper;
import de.dalrefen.ecard.client.sign.model.formular.process.SignProcessFormular;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File list of the sign step "select files": adding by chooser and by drag-and-drop, removing,
 * and rebuilding on a locale change.
 */
public class SelectFilesView extends JPanel implements StepChangedListener,
		DropSelectedFileHandler, RemoveFileHandler, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(SelectFilesView.class);

	private static final String SIGNATURE_SUFFIX = ".p7s";

	private final transient SelectFiles selectFilesStep;

	private transient ProcessFileTableI processFileTable;

	public SelectFilesView(SelectFiles step) {
		selectFilesStep = step;

		initGUI();

		selectFilesStep.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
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

	private void initGUI() {
		setLayout(new BorderLayout());

		DescriptionPanel descPanel = new DescriptionPanel("step." + selectFilesStep.getStepName().toString());
		add(descPanel, BorderLayout.NORTH);

		processFileTable = ProcessFileTableFactory.createProcessFileTable(selectFilesStep.getParent().getProcessName());
		((JTable) processFileTable).addMouseListener(
				ProcessFileTableListenerFactory.createProcessFileTableMouseListener(selectFilesStep.getParent()));
		((JTable) processFileTable).addKeyListener(
				ProcessFileTableListenerFactory.createProcessFileTableKeyListener(selectFilesStep.getParent()));

		final JScrollPane scrollPane = new JScrollPane((JTable) processFileTable);
		scrollPane.setBorder(CurvedBorder.createDefault());
		((JTable) processFileTable).addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				scrollPane.setBorder(CurvedBorder.createFocused());
			}

			@Override
			public void focusLost(FocusEvent e) {
				scrollPane.setBorder(CurvedBorder.createDefault());
			}
		});

		String mnemonic = Messages.getResource("view.step.selectfiles.list.header.mnemonic");
		if (mnemonic != null && !mnemonic.isEmpty()) {
			KeyStroke ks = KeyStroke.getKeyStroke("alt " + mnemonic.charAt(0));
			scrollPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "selectTable");
			scrollPane.getActionMap().put("selectTable", new SetFocusOnTableAction());
		}
		add(scrollPane, BorderLayout.CENTER);

		@SuppressWarnings("unused")
		DropTarget dropTarget = new DropTarget(scrollPane, new FileDropTargetHandler(this));

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(2, 1));
		add(buttonPanel, BorderLayout.WEST);

		final Document documentInstance = Document.getInstance();
		final String licenceKey = selectFilesStep.getLicenceTypKey();

		final IconButton selectFilesButtonAdd = new IconButton();
		selectFilesButtonAdd.setAction(documentInstance.getActionFactory()
				.createSelectFile(this, "action.selectfile", 0, true, true));
		selectFilesButtonAdd.setFocusable(true);
		selectFilesButtonAdd.setFocusPainted(true);
		LicenceTyp addLicence = documentInstance.getProductFunctions().getLicence(licenceKey + "/addfiles");
		if (addLicence.isVisible()) {
			buttonPanel.add(selectFilesButtonAdd);
			selectFilesButtonAdd.getAction().setEnabled(addLicence.isEditable());
		}

		IconButton selectFilesButtonRemove = new IconButton();
		selectFilesButtonRemove.setAction(documentInstance.getActionFactory().createRemoveFile(this, "action.removefile"));
		this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "deleteAction");
		this.getActionMap().remove("deleteAction");
		this.getActionMap().put("deleteAction", selectFilesButtonRemove.getAction());
		LicenceTyp removeLicence = documentInstance.getProductFunctions().getLicence(licenceKey + "/removefiles");
		if (removeLicence.isVisible()) {
			buttonPanel.add(selectFilesButtonRemove);
			selectFilesButtonRemove.getAction().setEnabled(removeLicence.isEditable());
		}

		if (!documentInstance.getProductFunctions().getLicence(licenceKey).useInProcess()) {
			selectFilesStep.removeAllFiles();
		}

		stateChanged(null);

		JComponentUtils.setLookByLicence(this, selectFilesStep.getLicenceTyp());
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		Runnable update = () -> {
			((ProcessFileTableModelI) processFileTable.getModel()).setDataVector(selectFilesStep.getFiles().toArray());
			processFileTable.setColumnWidth();
		};
		if (SwingUtilities.isEventDispatchThread()) {
			update.run();
		} else {
			SwingUtilities.invokeLater(update);
		}
	}

	/**
	 * Tells the step's listeners (this table, the navigation) that the file list changed.
	 */
	private void filesChanged() {
		selectFilesStep.formularChanged(new FormularChangedEvent(null));
	}

	@Override
	public File getLastFolder() {
		String lastUsedFolder = selectFilesStep.getApplicationProperties().getProperty("last_folder", null);
		return lastUsedFolder != null ? new File(lastUsedFolder) : null;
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
	public LicenceTyp getLicenceTyp() {
		return Document.getInstance().getProductFunctions().getLicence(selectFilesStep.getLicenceTypKey() + "/addfiles");
	}

	private boolean fileExists(File file) {
		String absoluteName = file.getAbsolutePath();
		for (ViewableProcessFile pfs : selectFilesStep.getFiles()) {
			if (pfs.getFile().getAbsolutePath().equals(absoluteName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object[] getFilesToRemove() {
		final int[] selectedRows = processFileTable.getSelectedValues();
		final List<ProcessSignedFile> allFiles = selectFilesStep.getFiles();
		final Object[] objectsToRemove = new Object[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			objectsToRemove[i] = allFiles.get(selectedRows[i]);
		}
		return objectsToRemove;
	}

	@Override
	public void removeFiles(final Object[] filesToRemove) {
		LOG.debug("removeFiles for {} elements", filesToRemove.length);
		for (Object obj : filesToRemove) {
			if (obj instanceof ProcessSignedFile) {
				selectFilesStep.removeFile((ProcessSignedFile) obj);
			}
		}
		processFileTable.clearSelection();
		filesChanged();
	}

	private class SetFocusOnTableAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(final ActionEvent arg0) {
			processFileTable.requestFocusInWindow();
			((JTable) processFileTable).getSelectionModel().setSelectionInterval(0, 0);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		removeAll();
		initGUI();
		revalidate();
	}

	@Override
	public void setActive(boolean active) {
		if (active) {
			LOG.debug("set active : {} : {}", selectFilesStep.getParent().getProcessName(), selectFilesStep.getStepName());
		}
	}
}
