package de.dalrefen.ecard.client.gui.view.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Panel with a GridBagLayout whose columns have the given weights.
 */
public class GridBagPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public GridBagPanel(final double[] columnWeights) {
		final GridBagLayout layout = new GridBagLayout();
		layout.columnWeights = columnWeights;
		setLayout(layout);
	}

	/**
	 * Adds the component to the container with the given constraints.
	 */
	public void addComponent(final Container container, final Component component,
			final GridBagConstraints constraints) {
		container.add(component, constraints);
	}
}
