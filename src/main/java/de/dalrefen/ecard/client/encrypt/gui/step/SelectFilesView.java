/*
 * The file-list page of the encryption select-files step: it shows the step's files in a table,
 * adds files from a chooser or by drag and drop, and removes selected rows by button or by the
 * Delete key. stateChanged refills the table from selectFilesStep.getFiles(), and the view
 * registers for the step's state changes so that callback keeps the table in line with the step's
 * list. The add and remove buttons are shown and enabled by licence entries under the step's
 * licence key. A property change rebuilds the whole panel through initGUI.
 */
package de.dalrefen.ecard.client.encrypt.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.DropSelectedFileHandler;
import de.dalrefen.ecard.client.action.RemoveFileHandler;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.encrypt.control.step.SelectFiles;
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
import de.dalrefen.ecard.client.model.ViewableProcessFile;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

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
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectFilesView extends JPanel implements StepChangedListener,
		DropSelectedFileHandler, RemoveFileHandler, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private final static Logger LOG = LogManager.getLogger(SelectFilesView.class);

	private final transient SelectFiles selectFilesStep;

	/**
	 * Replaced on each initGUI; the JTable casts below require the factory to return a JTable
	 * subclass.
	 */
	private transient ProcessFileTableI processFileTable;

	public SelectFilesView(SelectFiles step) {
		selectFilesStep = step;

		// initGUI runs before the listeners are registered, and its own stateChanged(null) call
		// fills the table first.
		initGUI();

		selectFilesStep.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		setLayout(new BorderLayout());

		// The description resource key is step. followed by the step name.
		DescriptionPanel descPanel = new DescriptionPanel("step."
				+ selectFilesStep.getStepName().toString());
		add(descPanel, BorderLayout.NORTH);

		processFileTable = ProcessFileTableFactory
				.createProcessFileTable(selectFilesStep.getParent()
						.getProcessName());
		((JTable) processFileTable)
				.addMouseListener(ProcessFileTableListenerFactory
						.createProcessFileTableMouseListener(selectFilesStep
								.getParent()));

		((JTable) processFileTable)
				.addKeyListener(ProcessFileTableListenerFactory
						.createProcessFileTableKeyListener(selectFilesStep
								.getParent()));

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

		// Only the first character of the mnemonic resource is used; a value of F gives the stroke
		// alt F.
		String mnemonic = Messages
				.getResource("view.step.selectfiles.list.header.mnemonic");

		KeyStroke ks = KeyStroke.getKeyStroke("alt " + mnemonic.charAt(0));

		// WHEN_IN_FOCUSED_WINDOW makes the shortcut fire anywhere in the window, not only inside
		// the scroll pane.
		int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;

		scrollPane.getInputMap(condition).put(ks, "selectTable");
		scrollPane.getActionMap().put("selectTable", new SetFocusOnTableAction());

		add(scrollPane, BorderLayout.CENTER);

		// The DropTarget attaches itself to scrollPane in its constructor, so the local variable
		// is never read.
		@SuppressWarnings("unused")
		DropTarget dropTarget = new DropTarget(scrollPane,
				new FileDropTargetHandler(this));

		JPanel buttonPanel = new JPanel();
		// Two rows, one per button; a button hidden by its licence leaves its row empty.
		buttonPanel.setLayout(new GridLayout(2, 1));
		add(buttonPanel, BorderLayout.WEST);

		final Document documentInstance = Document.getInstance();

		final IconButton selectFilesButtonAdd = new IconButton();

		selectFilesButtonAdd.setAction(documentInstance.getActionFactory()
				.createSelectFile(this, "action.selectfile", JFileChooser.FILES_ONLY, true, true));

		selectFilesButtonAdd.setFocusable(true);
		selectFilesButtonAdd.setFocusPainted(true);

		// The add button appears only if the addfiles licence is visible, and its action is
		// enabled only if that licence is editable; a licence that is visible but not editable
		// shows a disabled button.
		if (documentInstance
				.getProductFunctions()
				.getLicence(selectFilesStep.getLicenceTypKey() + "/addfiles")
				.isVisible()) {
			buttonPanel.add(selectFilesButtonAdd);

			selectFilesButtonAdd
					.getAction()
					.setEnabled(
							documentInstance
									.getProductFunctions()
									.getLicence(
											selectFilesStep.getLicenceTypKey()
													+ "/addfiles")
									.isEditable());
		}

		IconButton selectFilesButtonRemove = new IconButton();

		selectFilesButtonRemove.setAction(documentInstance.getActionFactory()
				.createRemoveFile(this, "action.removefile"));

		final KeyStroke deleteKeyStroke = KeyStroke
				.getKeyStroke("DELETE");
		// The WHEN_ANCESTOR_OF_FOCUSED_COMPONENT input map makes Delete work while the table has
		// focus.
		this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(deleteKeyStroke, "deleteAction");

		// Delete is bound to the remove button's action even when licence hides the button, so the
		// key and the button run the same action.
		this.getActionMap().remove("deleteAction");

		this.getActionMap().put("deleteAction",
				selectFilesButtonRemove.getAction());

		if (documentInstance.getProductFunctions()
				.getLicence(selectFilesStep.getLicenceTypKey() + "/removefiles")
				.isVisible()) {
			buttonPanel.add(selectFilesButtonRemove);
			selectFilesButtonRemove
					.getAction()
					.setEnabled(
							documentInstance
									.getProductFunctions()
									.getLicence(
											selectFilesStep.getLicenceTypKey()
													+ "/removefiles")
									.isEditable());
		}
		// Falls Lizenz to All Files auch gilt diese löschen
		if (!documentInstance.getProductFunctions()
				.getLicence(selectFilesStep.getLicenceTypKey()).useInProcess()) {
			// When the step's own licence is not usable in the process, its file list is emptied
			// before the table is filled.
			selectFilesStep.removeAllFiles();
		}

		// A null event is enough, since stateChanged ignores its argument and reloads the table
		// from the step.
		stateChanged(null);

		// Applied last, so the licence look covers every component added above.
		JComponentUtils.setLookByLicence(this, selectFilesStep.getLicenceTyp());

	}

	/* (non-Javadoc)
	 * @see de.dalrefen.ecard.client.control.step.StepChangedListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	@Override
	public void stateChanged(ChangeEvent event) {

		((ProcessFileTableModelI) processFileTable.getModel())
				.setDataVector(selectFilesStep.getFiles().toArray());

		// Column widths are recomputed after each refill.
		processFileTable.setColumnWidth();
	}

	@Override
	public File getLastFolder() {
		// Returns the path that setFileToLoad stored under last_folder, which is the absolute path
		// of the last added file, or null when nothing is stored.
		String lastUsedFolder = selectFilesStep.getApplicationProperties()
				.getProperty("last_folder", null);
		File lastFolder = null;
		if (lastUsedFolder != null) {
			lastFolder = new File(lastUsedFolder);
		}
		return lastFolder;
	}

	@Override
	public void setFileToLoad(final File fileToLoad) {
		// Null is ignored without a log; non-regular files and paths already in the list are
		// skipped with a warning, so dropping the same file twice adds it once.
		if (fileToLoad == null) {
			return;
		}

		if (!fileToLoad.isFile()) {
			LOG.warn("{}{}", fileToLoad.getName(), " is not a file");
			return;
		}

		if (fileExists(fileToLoad)) {
			LOG.warn("{}{}", fileToLoad.getName(), " is exists");
			return;
		}

		// The table is not touched here; the new file shows after the step's next stateChanged
		// callback.
		selectFilesStep.addFile(new ProcessFileSeen(fileToLoad));
		selectFilesStep.setApplicationProperty("last_folder",
				fileToLoad.getAbsolutePath());
	}

	@Override
	public void setFilesToLoad(File[] filesToLoad) {
		if (filesToLoad == null || filesToLoad.length == 0) {
			return;
		}

		for (File file : filesToLoad) {
			setFileToLoad(file);
		}
	}

	@Override
	public LicenceTyp getLicenceTyp() {

		// Reports the addfiles licence, not the step's own licence.
		return Document.getInstance().getProductFunctions()
				.getLicence(selectFilesStep.getLicenceTypKey() + "/addfiles");

	}

	private boolean fileExists(File file) {
		// The match is on absolute path text, so the same file reached by another relative path is
		// caught, but link or case variants are not.
		String absoluteName = file.getAbsolutePath();
		List<ProcessFileSeen> files = selectFilesStep.getFiles();
		for (ViewableProcessFile pfs : files) {
			if (pfs.getFile().getAbsolutePath().equals(absoluteName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object[] getFilesToRemove() {
		// Row indexes map straight to getFiles() positions, which matches because stateChanged
		// loads the table from that list in order; selected rows 0 and 2 return the first and
		// third file.
		final int[] selectedRows = processFileTable.getSelectedValues();
		final Object[] objectsToRemove = new Object[selectedRows.length];
		final List<ProcessFileSeen> alleFiles = selectFilesStep.getFiles();
		for (int i = 0; i < selectedRows.length; i++) {
			objectsToRemove[i] = alleFiles.get(selectedRows[i]);
		}
		return objectsToRemove;
	}

	@Override
	public void removeFiles(final Object[] filesToRemove) {
		LOG.debug("removeFiles for {}{}", filesToRemove.length, " elemente");
		// Objects of other types are ignored; the selection is cleared afterwards because the old
		// row indexes no longer point at the same files.
		for (Object obj : filesToRemove) {
			if (obj instanceof ProcessFileSeen) {
				selectFilesStep.removeFile((ProcessFileSeen) obj);
			}
		}
		processFileTable.clearSelection();
	}

	public void refreshTable(int row) {
		LOG.info("SelectedFilesView.{}", selectFilesStep.getParent() + ".refreshTable BEGIN");
		ProcessFileTableModelI model = (ProcessFileTableModelI) processFileTable
				.getModel();
		// row is a model index; a SignerException from setSeen goes to Document.reportError
		// instead of propagating.
		ViewableProcessFile file = model.getProcessFileAt(row);
		try {
			file.setSeen(true);
		} catch (SignerException e) {
			Document.getInstance().reportError(e, false);

		}
		LOG.info("SelectedFilesView.refreshTable END");
	}

	/**
	 * Bound to the alt-mnemonic stroke; it focuses the table and selects its first row.
	 */
	private class SetFocusOnTableAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public SetFocusOnTableAction() {
		}

		@Override
		public void actionPerformed(final ActionEvent arg0) {
			processFileTable.requestFocusInWindow();

			((JTable) processFileTable).getSelectionModel().setSelectionInterval(
					0, 0);

		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		removeAll();
		// The rebuild creates a new table and runs the licence checks and the file clearing of
		// initGUI again.
		initGUI();
		revalidate();
	}

	public void setActive(boolean active) {
		// Only logs; activation changes nothing in the view.
		if (active) {
			LOG.debug("set active : {}{}{}", selectFilesStep.getParent()
					.getProcessName(), " : ", selectFilesStep.getStepName());
		}
	}
}
