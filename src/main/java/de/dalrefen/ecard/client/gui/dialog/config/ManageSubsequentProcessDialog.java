/*
 * The dialog keeps no list of its own: the check boxes, the table and the duplicate checks read
 * the handler's list each time. Entries are of three kinds, a process of the program, opening on
 * the desktop, or a program given by its path, and each kind is matched in its own way. The add
 * button's action hands the chosen files back through setFileToLoad, and getLastFolder gives that
 * action the folder of the last pick.
 */
package de.dalrefen.ecard.client.gui.dialog.config;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.SelectedFileHandler;
import de.dalrefen.ecard.client.action.SubsequentProcessHandler;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.gui.view.component.table.SubsequentProcessTable;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.JDICSubsequentProcess;
import de.dalrefen.ecard.client.model.ProcessSubsequentProcess;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.SubsequentProcessFactory;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Manages the subsequent processes: the processes of the program (as far as the licence lets them
 * run) and opening the files on the desktop are switched on and off with check boxes; programs to
 * open the files with are added with SelectProcessAction and removed from the table. Every change
 * goes through the handler, which saves it.
 */
public class ManageSubsequentProcessDialog extends JDialog implements SelectedFileHandler {

	private static final long serialVersionUID = 1L;

	private final transient SubsequentProcessHandler handler;

	private final SubsequentProcessTable table = new SubsequentProcessTable();

	/**
	 * Folder of the last picked program; null until a file has been picked.
	 */
	private File lastFolder;

	public ManageSubsequentProcessDialog(final JFrame owner, final SubsequentProcessHandler handler) {
		super(owner, Messages.getString("config.dialog.subsequentprocess.title"), true);
		this.handler = handler;
		final JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		final JPanel processPanel = new JPanel(new GridLayout(0, 1));
		processPanel.setBorder(ComponentUtils.createTitledCurvedBorder("config.dialog.subsequentprocess.processes"));
		for (final ProcessI process : Document.getInstance().getProcessFactory().getProcesses()) {
			final LicenceTyp licence = Document.getInstance().getProductFunctions()
					.getLicence("process/" + process.getProcessName().getName());
			// A process is listed when its licence is visible, but its box can only be switched
			// when the licence lets it run in a process.
			if (licence.isVisible()) {
				final JCheckBox checkBox = createCheckBox(process.getProcessName().getDisplayName(),
						SubsequentProcessFactory.createProcessSubsequentProcess(process.getProcessName()));
				checkBox.setEnabled(licence.useInProcess());
				processPanel.add(checkBox);
			}
		}
		// Opening on the desktop is offered whatever the licences say.
		processPanel.add(createCheckBox(Messages.getString("subsequentprocess.open"),
				SubsequentProcessFactory.createJDICSubsequentProcess()));
		content.add(processPanel, BorderLayout.NORTH);

		final JPanel programPanel = new JPanel(new BorderLayout(0, 4));
		programPanel.add(new JLabel(Messages.getString("config.dialog.subsequentprocess.description")), BorderLayout.NORTH);
		final JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(520, 160));
		programPanel.add(scrollPane, BorderLayout.CENTER);
		content.add(programPanel, BorderLayout.CENTER);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		final IconButton addButton = new IconButton();
		addButton.setAction(Document.getInstance().getActionFactory().createSelectProcess(this));
		final IconButton removeButton = new IconButton("config.dialog.subsequentprocess.remove");
		removeButton.addActionListener(e -> removeSelected());
		final IconButton closeButton = new IconButton("config.dialog.subsequentprocess.close");
		closeButton.addActionListener(e -> dispose());
		buttons.add(addButton);
		buttons.add(removeButton);
		buttons.add(closeButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Fills the table before pack(), so the layout is computed with the data in place.
		refresh();
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * A check box that is on while an entry of the same kind is in the list; switching it adds the
	 * entry or removes that kind.
	 */
	private JCheckBox createCheckBox(final String text, final SubsequentProcess entry) {
		final JCheckBox checkBox = new JCheckBox(text, findSameKind(entry) != null);
		checkBox.addActionListener(e -> {
			if (checkBox.isSelected()) {
				handler.addSubsequentProcess(entry);
			} else {
				SubsequentProcess found = findSameKind(entry);
				// Removes every entry of the kind, not only the first. The loop stops when none is
				// left or the handler reports that a removal did not happen, so it cannot spin on
				// an entry that stays.
				while (found != null && handler.removeSubsequentProcess(found)) {
					found = findSameKind(entry);
				}
			}
			// The box is set again from the list, so it shows the real state even if the handler
			// did not take the change; a refused add leaves it off.
			checkBox.setSelected(findSameKind(entry) != null);
		});
		return checkBox;
	}

	private SubsequentProcess findSameKind(final SubsequentProcess entry) {
		for (final SubsequentProcess process : handler.getSubsequentProcessList()) {
			// An opening entry matches any other opening entry; a process entry matches a process
			// entry with an equal process name. Plain program entries never match here.
			if (entry instanceof JDICSubsequentProcess ? process instanceof JDICSubsequentProcess
					: process instanceof ProcessSubsequentProcess && ((ProcessSubsequentProcess) process).getProcessName()
							.equals(((ProcessSubsequentProcess) entry).getProcessName())) {
				return process;
			}
		}
		return null;
	}

	private void refresh() {
		table.setData(handler.getSubsequentProcessList());
	}

	private void removeSelected() {
		// Removes what is selected in the table, then rebuilds the table from the handler's list.
		for (final SubsequentProcess process : table.getSelectedData()) {
			handler.removeSubsequentProcess(process);
		}
		refresh();
	}

	/**
	 * Adds the program chosen with SelectProcessAction, unless it is in the list already.
	 */
	@Override
	public void setFileToLoad(final File file) {
		if (file == null) {
			return;
		}
		// The folder is kept even when the file turns out to be a duplicate, so the next pick
		// starts there.
		lastFolder = file.getAbsoluteFile().getParentFile();
		for (final SubsequentProcess process : handler.getSubsequentProcessList()) {
			// Only plain program entries are compared, by absolute path; process and opening
			// entries are passed over.
			if (!(process instanceof ProcessSubsequentProcess) && !(process instanceof JDICSubsequentProcess)
					&& file.getAbsolutePath().equals(process.getProcess())) {
				return;
			}
		}
		handler.addSubsequentProcess(new SubsequentProcess(file.getAbsolutePath()));
		refresh();
	}

	@Override
	public void setFilesToLoad(final File[] files) {
		// A null array adds nothing; each file goes through the same duplicate check as a single
		// pick.
		if (files != null) {
			for (final File file : files) {
				setFileToLoad(file);
			}
		}
	}

	@Override
	public File getLastFolder() {
		return lastFolder;
	}
}
