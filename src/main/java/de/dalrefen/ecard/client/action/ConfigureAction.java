/*
 * Opens the settings dialog, owned by the window that holds the parent component.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.gui.dialog.config.ConfigDialog;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Opens the settings dialog.
 */
public class ConfigureAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.configure";

	ConfigureAction(final Component parent) {
		super(ACTION_NAME_KEY, parent);
		setKeyAndIcon(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Owner is the parent if it is a window, otherwise its window ancestor, and null without a
		// parent.
		final Window owner = parent instanceof Window ? (Window) parent
				: parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		new ConfigDialog(owner).setVisible(true);
	}
}
