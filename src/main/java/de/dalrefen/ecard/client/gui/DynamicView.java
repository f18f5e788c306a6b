package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.control.process.ProcessName;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel whose content can be exchanged: it shows one view at a time and knows the process the
 * view belongs to.
 */
public class DynamicView extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JPanel dynamicPanel = new JPanel(new BorderLayout());

	private transient ProcessName processName;

	public DynamicView() {
		super(new BorderLayout());
		add(dynamicPanel, BorderLayout.CENTER);
	}

	/**
	 * Replaces the shown view. The panel takes the display name of the process as name, tooltip
	 * and accessible name.
	 */
	public void setView(final JComponent newView, final ProcessName newProcessName) {
		dynamicPanel.removeAll();
		processName = newProcessName;
		if (newView != null) {
			dynamicPanel.add(newView, BorderLayout.CENTER);
		}
		final String displayName = newProcessName != null ? newProcessName.getDisplayName() : null;
		dynamicPanel.setName(displayName);
		dynamicPanel.setToolTipText(displayName);
		dynamicPanel.getAccessibleContext().setAccessibleName(displayName);
		dynamicPanel.revalidate();
		dynamicPanel.repaint();
	}

	public JPanel getDynamicPanel() {
		return dynamicPanel;
	}

	public ProcessName getProcessName() {
		return processName;
	}
}
