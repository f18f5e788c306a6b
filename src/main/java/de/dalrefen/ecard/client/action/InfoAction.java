/*
 * Shows the program name, its version and the Java version in a message box.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.model.Config;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 * Shows the name and version of the program.
 */
public class InfoAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.info";

	InfoAction(final Component parent) {
		super(ACTION_NAME_KEY, parent);
		setKeyAndIcon(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final String name = Messages.getString("application.name");
		// The message pattern gets {0} the name, {1} the component version and {2} the running
		// Java version.
		final String text = MessageFormat.format(Messages.getString("dialog.info.message"), name,
				Config.getComponentVersion(), System.getProperty("java.version"));
		JOptionPane.showMessageDialog(parent, text, Messages.getString("dialog.info.title"),
				JOptionPane.INFORMATION_MESSAGE);
	}
}
