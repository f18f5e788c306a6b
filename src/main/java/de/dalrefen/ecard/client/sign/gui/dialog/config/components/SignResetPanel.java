package de.dalrefen.ecard.client.sign.gui.dialog.config.components;

import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.gui.dialog.config.components.ResetConfigPanel;
import de.dalrefen.ecard.client.model.Document;

/**
 * Reset page of the sign settings, using the reset action for the given process name.
 */
public class SignResetPanel extends ResetConfigPanel {

	private static final long serialVersionUID = 1L;

	public SignResetPanel(ProcessName processName, boolean border) {
		super("reset.sign", Document.getInstance().getActionFactory().getResetProcessSettingsAction(processName), border);
	}
}
