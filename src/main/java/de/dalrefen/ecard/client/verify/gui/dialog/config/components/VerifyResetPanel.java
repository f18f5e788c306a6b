/*
 * Reset panel for the verify settings, passing the reset.verify key, the action factory's reset
 * action for processName and the border flag to ResetConfigPanel.
 */
package de.dalrefen.ecard.client.verify.gui.dialog.config.components;

import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.gui.dialog.config.components.ResetConfigPanel;
import de.dalrefen.ecard.client.model.Document;

public class VerifyResetPanel extends ResetConfigPanel {

    public VerifyResetPanel(ProcessName processName, boolean border) {
        super("reset.verify", Document.getInstance().getActionFactory().getResetProcessSettingsAction(processName), border);
    }
}
