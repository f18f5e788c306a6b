package de.dalrefen.ecard.client.gui.dialog;

import java.awt.Component;

public class ResetCardWaitWindow extends WaitWindow {

	private static final long serialVersionUID = 1L;

	/**
	 * Wait window shown while the card is reset.
	 */
	public ResetCardWaitWindow(final Component parent) {
		super(parent, "dialog.wait.reset.card");
	}
}
