/*
 * Shows an error box with the message and title used exactly as given; the html wrapping lets the
 * label render markup in the message.
 */
package de.dalrefen.ecard.client.gui.dialog;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Error message with an already translated text and title.
 */
public final class RedundantErrorDialog {

	private RedundantErrorDialog() {
	}

	public static void showDialog(final Component parent, final String message, final String title) {
		JOptionPane.showMessageDialog(parent, new JLabel("<html>" + message + "</html>"), title,
				JOptionPane.ERROR_MESSAGE);
	}
}
