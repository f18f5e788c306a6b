package de.dalrefen.ecard.client.verify.gui.step;

import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.gui.step.WorkingStepView;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

/**
 * View of the verify step: the results table (one row per checked file with its protocol) and
 * the choice of a subsequent process.
 */
public class VerifyView extends WorkingStepView {

	private static final long serialVersionUID = 1L;

	public VerifyView(final WorkingStep workingstep) {
		super(workingstep, new JPanel());
	}

	@Override
	protected void initGUI(JPanel contentPanel) {
		super.initGUI(contentPanel);
		setLayout(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		removeAll();
		stepContentPanel.removeAll();
		initGUI(stepContentPanel);
		revalidate();
	}
}
