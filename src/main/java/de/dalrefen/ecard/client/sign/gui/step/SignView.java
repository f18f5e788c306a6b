/*
 * Shows the sign step by placing the content panel of WorkingStepView in the centre of a
 * BorderLayout. A locale change empties both this panel and the content panel and builds them
 * again through initGUI; activation logs the name of the last step.
 */
package de.dalrefen.ecard.client.sign.gui.step;

import de.dalrefen.ecard.client.gui.step.WorkingStepView;
import de.dalrefen.ecard.client.sign.control.step.Sign;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * View of the sign step: the results of the run and the choice of a subsequent process.
 */
public class SignView extends WorkingStepView {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(SignView.class);

	public SignView(final Sign signStep) {
		super(signStep, new JPanel());
	}

	@Override
	protected void initGUI(JPanel contentPanel) {
		// The base class fills the content panel first; only then is it placed in the centre.
		super.initGUI(contentPanel);
		setLayout(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		removeAll();
		// Both panels are emptied because initGUI fills stepContentPanel again and adds it to this
		// view anew.
		stepContentPanel.removeAll();
		initGUI(stepContentPanel);
		revalidate();
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			LOG.debug("set active sign step : {}", lastStep.getStepName());
		}
	}
}
