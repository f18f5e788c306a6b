/*
 * Saves the process settings to the default config and ends the program with status 0, but only if
 * no job is running.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Saves the process settings and ends the program, unless a job is running.
 */
public class ExitAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.exit";

	ExitAction(final Component parent) {
		super(ACTION_NAME_KEY, parent);
		setKeyAndIcon(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Document document = Document.getInstance();
		// While the state is processing, the user gets a message and the program keeps running.
		if (FrameworkStatus.FrameworkState.processing.equals(document.getCurrentFrameworkState())) {
			document.showMessageDialogText(parent, Messages.getString("dialog.exit.processing.message"));
			return;
		}
		// The process settings are copied into Config first, so storeDefault writes their current
		// values.
		Config.getInstance().setProcessProperties(document.getProcessFactory().getProperties());
		Config.getInstance().storeDefault(false);
		LOG.info("exit");
		System.exit(0);
	}
}
