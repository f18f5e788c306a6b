package de.dalrefen.ecard.client.model.formular.steps;

import de.dalrefen.ecard.client.control.step.StepFactory.StepName;

/**
 * Form whose steps can be skipped.
 */
public interface SkippableStepFormular extends StepFormular {

	boolean skipStep(StepName stepName);

	void skipStep(boolean skip, StepName stepName);
}
