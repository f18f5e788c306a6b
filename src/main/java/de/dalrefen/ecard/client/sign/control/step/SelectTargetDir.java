package de.dalrefen.ecard.client.sign.control.step;

import de.dalrefen.ecard.client.control.step.AbstractSelectTargetDir;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.sign.gui.step.SelectTargetDirView;

/**
 * Step choosing where the signed files are written: next to the source or into one folder.
 */
public class SelectTargetDir extends AbstractSelectTargetDir {

	public SelectTargetDir() {
		super(StepFactory.StepName.selecttargetfolder);
	}

	@Override
	public void setJComponent() {
		viewPanel = new SelectTargetDirView(this);
	}
}
