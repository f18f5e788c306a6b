package de.dalrefen.ecard.client.gui.dialog;

import java.awt.Component;

public class ConnectServerWaitWindow extends WaitWindow {

	private static final long serialVersionUID = 1L;

	/**
	 * Wait window shown while a server is asked.
	 */
	public ConnectServerWaitWindow(final Component parent) {
		super(parent, "dialog.wait.connect.server");
	}
}
