/*
 * The constructor builds the view through initGUI and registers with the step and the
 * LocaleChanger once. initGUI fills the table from getFiles through stateChanged, which also runs
 * on every step change. A locale change tears the content down and runs initGUI again, so a new
 * table and buttons replace the old ones. Removing goes through the remove-file action: it asks
 * getFilesToRemove for the selected files and then hands them to removeFiles, which calls the
 * subclass's removeFile for each one.
 */
package de.dalrefen.ecard.client.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.DropSelectedFileHandler;
import de.dalrefen.ecard.client.action.RemoveFileHandler;
import de.dalrefen.ecard.client.control.step.Step;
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
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;

/**
 * File list of a "select files" step of signed files (sign, verify): the table with its add and
 * remove buttons by licence, drag-and-drop, removing, and rebuilding on a locale change. The
 * subclass adds the files.
 *
 * @param <S> the step
 */
public abstract class AbstractSelectFilesView<S extends Step> extends JPanel implements StepChangedListener,
		DropSelectedFileHandler, RemoveFileHandler, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	protected final transient S selectFilesStep;

	/**
	 * Replaced on every rebuild. It is cast to JTable throughout, so the factory must return a
	 * JTable.
	 */
	protected transient ProcessFileTableI processFileTable;

	protected AbstractSelectFilesView(S step) {
		selectFilesStep = step;

		// initGUI calls createAddAction, getFiles and removeAllFiles while the super constructor
		// is still running, before the subclass's own fields are set, so those methods must not
		// depend on them.
		initGUI();

		// Registered here and not in initGUI, so a rebuild does not register them again.
		selectFilesStep.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	/** The action of the add button. */
	protected abstract Action createAddAction();

	/** The step's files. */
	protected abstract List<ProcessSignedFile> getFiles();

	protected abstract void removeFile(ProcessSignedFile file);

	protected abstract void removeAllFiles();

	private void initGUI() {
		setLayout(new BorderLayout());

		add(new DescriptionPanel("step." + selectFilesStep.getStepName().toString()), BorderLayout.NORTH);

		// The table is chosen by the process name; its mouse and key listeners act on the parent
		// process.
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

		// The first character of the mnemonic text with Alt moves the focus to the table, so "L"
		// gives Alt+L. A missing or empty text gives no shortcut.
		String mnemonic = Messages.getResource("view.step.selectfiles.list.header.mnemonic");
		if (mnemonic != null && !mnemonic.isEmpty()) {
			KeyStroke ks = KeyStroke.getKeyStroke("alt " + mnemonic.charAt(0));
			scrollPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "selectTable");
			scrollPane.getActionMap().put("selectTable", new SetFocusOnTableAction());
		}
		add(scrollPane, BorderLayout.CENTER);

		// The DropTarget attaches itself to the scroll pane.
		@SuppressWarnings("unused")
		DropTarget dropTarget = new DropTarget(scrollPane, new FileDropTargetHandler(this));

		JPanel buttonPanel = new JPanel();
		// Two rows, one for each button, whether or not both are shown.
		buttonPanel.setLayout(new GridLayout(2, 1));
		add(buttonPanel, BorderLayout.WEST);

		final Document documentInstance = Document.getInstance();
		final String licenceTypKey = selectFilesStep.getLicenceTypKey();

		final IconButton selectFilesButtonAdd = new IconButton();
		selectFilesButtonAdd.setAction(createAddAction());
		selectFilesButtonAdd.setFocusable(true);
		selectFilesButtonAdd.setFocusPainted(true);
		LicenceTyp addLicence = documentInstance.getProductFunctions().getLicence(licenceTypKey + "/addfiles");
		// A hidden button is not added; a visible one is enabled only if the licence allows
		// editing. The action is created either way.
		if (addLicence.isVisible()) {
			buttonPanel.add(selectFilesButtonAdd);
			selectFilesButtonAdd.getAction().setEnabled(addLicence.isEditable());
		}

		IconButton selectFilesButtonRemove = new IconButton();
		selectFilesButtonRemove.setAction(documentInstance.getActionFactory().createRemoveFile(this, "action.removefile"));
		// Delete runs the remove action while the focus is anywhere inside this panel, whether or
		// not the remove button is shown.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "deleteAction");
		getActionMap().put("deleteAction", selectFilesButtonRemove.getAction());
		LicenceTyp removeLicence = documentInstance.getProductFunctions().getLicence(licenceTypKey + "/removefiles");
		if (removeLicence.isVisible()) {
			buttonPanel.add(selectFilesButtonRemove);
			selectFilesButtonRemove.getAction().setEnabled(removeLicence.isEditable());
		}

		// When the step's licence does not allow use in a process, the list is emptied; this runs
		// again on every rebuild.
		if (!documentInstance.getProductFunctions().getLicence(licenceTypKey).useInProcess()) {
			removeAllFiles();
		}

		// Fills the table with the current files.
		stateChanged(null);

		// Applied last, so that it covers every component added above.
		JComponentUtils.setLookByLicence(this, selectFilesStep.getLicenceTyp());
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		((ProcessFileTableModelI) processFileTable.getModel()).setDataVector(getFiles().toArray());
		// Widths are set after the data, so they can fit the new contents.
		processFileTable.setColumnWidth();
	}

	@Override
	public File getLastFolder() {
		// The last folder comes from the application properties; null when none is stored.
		String lastUsedFolder = selectFilesStep.getApplicationProperties().getProperty("last_folder", null);
		return lastUsedFolder != null ? new File(lastUsedFolder) : null;
	}

	@Override
	public LicenceTyp getLicenceTyp() {
		// The same licence that controls the add button.
		return Document.getInstance().getProductFunctions().getLicence(selectFilesStep.getLicenceTypKey() + "/addfiles");
	}

	/**
	 * @return whether the file is chosen already
	 */
	protected boolean fileExists(File file) {
		// Absolute paths are compared, so a relative and an absolute name of the same file count
		// as equal.
		String absoluteName = file.getAbsolutePath();
		for (ProcessSignedFile selected : getFiles()) {
			if (selected.getFile().getAbsolutePath().equals(absoluteName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object[] getFilesToRemove() {
		// Selected row indices are taken as positions in getFiles(); this holds because
		// stateChanged fills the rows in that order. Rows 0 and 2 of files a, b, c give a and c.
		final int[] selectedRows = processFileTable.getSelectedValues();
		final List<ProcessSignedFile> allFiles = getFiles();
		final Object[] objectsToRemove = new Object[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			objectsToRemove[i] = allFiles.get(selectedRows[i]);
		}
		return objectsToRemove;
	}

	@Override
	public void removeFiles(final Object[] filesToRemove) {
		for (Object obj : filesToRemove) {
			// Objects of any other type are passed over.
			if (obj instanceof ProcessSignedFile) {
				removeFile((ProcessSignedFile) obj);
			}
		}
		// Clears the selection, so old row indices do not point at other files once the rows
		// shift.
		processFileTable.clearSelection();
	}

	private class SetFocusOnTableAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(final ActionEvent event) {
			// Puts the focus on the table and selects the first row.
			processFileTable.requestFocusInWindow();
			((JTable) processFileTable).getSelectionModel().setSelectionInterval(0, 0);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Removes all children and builds them again with the new texts; the listeners registered
		// in the constructor stay and are not added twice. revalidate lays out the new children.
		removeAll();
		initGUI();
		revalidate();
	}

	@Override
	public void setActive(boolean active) {
		// Only logs; the view changes nothing when it becomes active.
		if (active) {
			LogManager.getLogger(getClass()).debug("set active : {} : {}", selectFilesStep.getParent().getProcessName(),
					selectFilesStep.getStepName());
		}
	}
}
