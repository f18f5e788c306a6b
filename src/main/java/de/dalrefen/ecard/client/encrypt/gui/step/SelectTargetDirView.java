package de.dalrefen.ecard.client.encrypt.gui.step;

import de.dalrefen.ecard.client.encrypt.control.step.SelectTargetDir;

/**
 * Target folder view of the encrypt process, with the choice to zip the files first.
 */
public class SelectTargetDirView extends de.dalrefen.ecard.client.decrypt.gui.step.SelectTargetDirView {

	private static final long serialVersionUID = 1L;

	public SelectTargetDirView(SelectTargetDir step) {
		super(step, "zip", step::zipSourceBeforeEncrypt, step::zipSourceBeforeEncrypt);
	}
}
