package de.dalrefen.ecard.client.decrypt.gui.step;

import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.gui.step.WorkingStepView;

import java.beans.PropertyChangeEvent;

/**
 * View of the decrypt working step: the results and the subsequent process.
 */
public class DecryptView extends WorkingStepView {

	private static final long serialVersionUID = 1L;

	public DecryptView(WorkingStep workingStep) {
		super(workingStep);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		removeAll();
		initGUI(stepContentPanel);
		revalidate();
	}
}
