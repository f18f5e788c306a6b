/*
 * The working step view for encryption, placing the step's content panel in the center of a
 * BorderLayout and rebuilding both on a property change.
 */
package de.dalrefen.ecard.client.encrypt.gui.step;

import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.gui.step.WorkingStepView;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EncryptView extends WorkingStepView {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(EncryptView.class);

	/**
	 * Every EncryptView is built on a center panel of its own.
	 */
	public EncryptView(final WorkingStep workingstep) {
		super(workingstep, new JPanel());
	}

	@Override
	protected void initGUI(JPanel contentPanel) {
		super.initGUI(contentPanel);
		// The layout is set after the superclass has filled the content panel, and that panel is
		// then placed at the center.
		setLayout(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Both this view and the content panel are emptied first, since initGUI adds to them again
		// and would otherwise duplicate their children.
		removeAll();
		stepContentPanel.removeAll();
		initGUI(stepContentPanel);
		revalidate();
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			// lastStep comes from the superclass and must be non-null while active, because its
			// name is fetched even when debug logging is off.
			LOG.debug("set active encrypt last step : {}", lastStep.getStepName()); //$NON-NLS-1$

		}
	}

}
