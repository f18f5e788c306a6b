package de.dalrefen.ecard.client.gui.dialog.config;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.SubsequentProcessHandler;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.gui.view.component.table.SubsequentProcessTable;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.SubsequentProcess;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the subsequent processes (programs run after a process) and removes the selected ones.
 * Removing changes the Config list and tells its listeners.
 */
public class ManageSubsequentProcessDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final transient SubsequentProcessHandler handler;

	private final SubsequentProcessTable table = new SubsequentProcessTable();

	public ManageSubsequentProcessDialog(final JFrame owner, final SubsequentProcessHandler handler) {
		super(owner, Messages.getString("config.dialog.subsequentprocess.title"), true);
		this.handler = handler;
		final JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(Messages.getString("config.dialog.subsequentprocess.description")), BorderLayout.NORTH);
		final JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(520, 220));
		content.add(scrollPane, BorderLayout.CENTER);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		final IconButton removeButton = new IconButton("config.dialog.subsequentprocess.remove");
		removeButton.addActionListener(e -> removeSelected());
		final IconButton closeButton = new IconButton("config.dialog.subsequentprocess.close");
		closeButton.addActionListener(e -> dispose());
		buttons.add(removeButton);
		buttons.add(closeButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		refresh();
		pack();
		setLocationRelativeTo(owner);
	}

	private void refresh() {
		table.setData(Config.getInstance().getSubsequentProcessList());
	}

	private void removeSelected() {
		boolean changed = false;
		for (final SubsequentProcess process : table.getSelectedData()) {
			changed |= Config.getInstance().removeSubsequentProces(process);
		}
		if (changed) {
			Config.getInstance().fireConfigChangedEvent();
		}
		refresh();
	}
}
