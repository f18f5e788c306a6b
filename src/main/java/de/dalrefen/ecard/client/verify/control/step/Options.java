package de.dalrefen.ecard.client.verify.control.step;

import de.dalrefen.ecard.client.control.step.AbstractSelectTargetDir;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.verify.gui.step.OptionsView;

/**
 * Options of the verify process: where the protocols are written, next to each checked file or
 * into one folder. The choice is the target folder of the verify form and is kept in the step
 * settings.
 */
public class Options extends AbstractSelectTargetDir {

	public Options() {
		super(StepFactory.StepName.options);
	}

	@Override
	public void setJComponent() {
		viewPanel = new OptionsView(this);
	}
}
