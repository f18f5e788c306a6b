/*
 * Reset panel for the decrypt settings: texts under "reset.decrypt", the action taken from the
 * document's action factory for the given process name, and border passed on to ResetConfigPanel.
 */
package de.dalrefen.ecard.client.decrypt.gui.dialog.config.components;

import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.gui.dialog.config.components.ResetConfigPanel;
import de.dalrefen.ecard.client.model.Document;

/**
 * Resets the settings of the decrypt process.
 */
public class DecryptResetPanel extends ResetConfigPanel {

	private static final long serialVersionUID = 1L;

	public DecryptResetPanel(ProcessName processName, boolean border) {
		super("reset.decrypt", Document.getInstance().getActionFactory().getResetProcessSettingsAction(processName),
				border);
	}
}
