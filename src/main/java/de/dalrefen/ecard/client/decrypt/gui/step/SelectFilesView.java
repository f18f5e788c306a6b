/*
 * Swing view of the select-files step, showing the step's files in a process-file table. Files
 * come in through the chooser action or by drop and reach the step through addFile. Removed files
 * go through removeFile, followed by formularChanged. The view is registered as a state change
 * listener of the step, and stateChanged refills the table from getFiles, so the step's list is
 * the only copy of the selection. A locale change rebuilds the whole panel through initGUI.
 */
package de.dalrefen.ecard.client.decrypt.gui.step;

import de.dalrefen.ecard.client.action.DropSelectedFileHandler;
import de.dalrefen.ecard.client.action.RemoveFileHandler;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.decrypt.control.step.SelectFiles;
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
import de.dalrefen.ecard.client.model.ProcessFileSeen;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.dnd.DropTarget;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File list of the decrypt select-files step: add by chooser or drag-and-drop, remove by button
 * or Delete key, show or open by click.
 */
public class SelectFilesView extends JPanel implements StepChangedListener, DropSelectedFileHandler,
		RemoveFileHandler, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(SelectFilesView.class);

	private final transient SelectFiles selectFilesStep;

	/**
	 * Replaced on each rebuild; getFilesToRemove reads row indexes from whichever table is
	 * current.
	 */
	private transient ProcessFileTableI processFileTable;

	public SelectFilesView(SelectFiles step) {
		selectFilesStep = step;
		initGUI();
		// Registered after initGUI, which already filled the table once through
		// stateChanged(null).
		selectFilesStep.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		add(new DescriptionPanel("step." + selectFilesStep.getStepName()), BorderLayout.NORTH);

		processFileTable = ProcessFileTableFactory.createProcessFileTable(selectFilesStep.getParent().getProcessName());
		JTable table = (JTable) processFileTable;
		table.addMouseListener(ProcessFileTableListenerFactory.createProcessFileTableMouseListener(selectFilesStep.getParent()));
		table.addKeyListener(ProcessFileTableListenerFactory.createProcessFileTableKeyListener(selectFilesStep.getParent()));
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(CurvedBorder.createDefault());
		add(scrollPane, BorderLayout.CENTER);
		// The DropTarget attaches itself to the scroll pane, and drops are handed to
		// FileDropTargetHandler with this view as the handler.
		new DropTarget(scrollPane, new FileDropTargetHandler(this));

		JPanel buttonPanel = new JPanel(new GridLayout(2, 1));
		add(buttonPanel, BorderLayout.WEST);
		Document document = Document.getInstance();
		IconButton addButton = new IconButton();
		addButton.setAction(document.getActionFactory().createSelectFile(this, "action.selectfile", 0, true, true));
		addLicensed(buttonPanel, addButton, "/addfiles");
		IconButton removeButton = new IconButton();
		removeButton.setAction(document.getActionFactory().createRemoveFile(this, "action.removefile"));
		// The Delete key works anywhere inside this panel and runs the same action as the remove
		// button. The binding is made whether or not addLicensed shows that button.
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "deleteAction");
		getActionMap().put("deleteAction", removeButton.getAction());
		addLicensed(buttonPanel, removeButton, "/removefiles");

		// When the step's licence does not allow use in the process, every selected file is
		// dropped, so isStateComplete becomes false. This runs again on each rebuild.
		if (!document.getProductFunctions().getLicence(selectFilesStep.getLicenceTypKey()).useInProcess()) {
			selectFilesStep.removeAllFiles();
		}
		stateChanged(null);
		// Applies the look of the step's licence to the whole panel, after the buttons were placed
		// by their own licences.
		JComponentUtils.setLookByLicence(this, selectFilesStep.getLicenceTyp());
	}

	/**
	 * An invisible licence leaves the button out entirely; a visible one adds it, with its action
	 * enabled only when the licence is editable.
	 */
	private void addLicensed(JPanel buttonPanel, IconButton button, String licenceSuffix) {
		LicenceTyp licence = Document.getInstance().getProductFunctions()
				.getLicence(selectFilesStep.getLicenceTypKey() + licenceSuffix);
		if (licence.isVisible()) {
			buttonPanel.add(button);
			button.getAction().setEnabled(licence.isEditable());
		}
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		((ProcessFileTableModelI) processFileTable.getModel()).setDataVector(selectFilesStep.getFiles().toArray());
		processFileTable.setColumnWidth();
	}

	@Override
	public void setActive(boolean active) {
		LOG.debug("set active {}: {}", selectFilesStep.getParent().getProcessName(), active);
	}

	@Override
	public File getLastFolder() {
		// setFileToLoad stores the path of the last added file itself, not its parent folder.
		String lastFolder = selectFilesStep.getApplicationProperties().getProperty("last_folder", null);
		return lastFolder != null ? new File(lastFolder) : null;
	}

	@Override
	public void setFileToLoad(File fileToLoad) {
		// Null, a directory or a path that is not an existing file is logged and skipped.
		if (fileToLoad == null || !fileToLoad.isFile()) {
			LOG.warn("not a file: {}", fileToLoad);
			return;
		}
		// Files are matched by absolute path, so loading the same file twice leaves one entry and
		// gives no message.
		for (ProcessFileSeen file : selectFilesStep.getFiles()) {
			if (file.getFile().getAbsolutePath().equals(fileToLoad.getAbsolutePath())) {
				return;
			}
		}
		// addFile notifies the listeners, which refreshes this table through stateChanged.
		selectFilesStep.addFile(new ProcessFileSeen(fileToLoad));
		selectFilesStep.setApplicationProperty("last_folder", fileToLoad.getAbsolutePath());
	}

	@Override
	public void setFilesToLoad(File[] filesToLoad) {
		// A null array is ignored; each file goes through the duplicate check on its own, so a
		// file listed twice in one drop is added once.
		if (filesToLoad != null) {
			for (File file : filesToLoad) {
				setFileToLoad(file);
			}
		}
	}

	@Override
	public LicenceTyp getLicenceTyp() {
		// Reports the licence of the add-files action, not the licence of the step.
		return Document.getInstance().getProductFunctions().getLicence(selectFilesStep.getLicenceTypKey() + "/addfiles");
	}

	@Override
	public Object[] getFilesToRemove() {
		// Maps the selected rows onto the step's list; for example, rows {0, 2} on the list [a, b,
		// c] give [a, c].
		int[] selectedRows = processFileTable.getSelectedValues();
		List<ProcessFileSeen> files = selectFilesStep.getFiles();
		Object[] filesToRemove = new Object[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			filesToRemove[i] = files.get(selectedRows[i]);
		}
		return filesToRemove;
	}

	@Override
	public void removeFiles(Object[] filesToRemove) {
		// Entries that are not ProcessFileSeen are skipped.
		for (Object file : filesToRemove) {
			if (file instanceof ProcessFileSeen) {
				selectFilesStep.removeFile((ProcessFileSeen) file);
			}
		}
		// Clears the selection so that old row indexes do not point at rows that moved up after
		// the removal.
		processFileTable.clearSelection();
		// the step does not tell its listeners about removed files
		selectFilesStep.formularChanged(new FormularChangedEvent(null));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Rebuilds with the texts of the new locale; the files stay in the step and are read back
		// by initGUI.
		removeAll();
		initGUI();
		revalidate();
	}
}
