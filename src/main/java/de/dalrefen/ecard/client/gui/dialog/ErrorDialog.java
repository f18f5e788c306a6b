package de.dalrefen.ecard.client.gui.dialog;

import de.dalrefen.ecard.client.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal error message with an optional detail text (e.g. the text of an exception).
 */
public final class ErrorDialog {

	private static final Logger LOG = LogManager.getLogger(ErrorDialog.class);

	private ErrorDialog() {
	}

	/**
	 * Shows the message under "dialog." + id + ".message" with the detail.
	 */
	public static void showDialog(final Component parent, final String id, final String detail) {
		showDialog(parent, id, Messages.getString("dialog." + id + ".message"), detail);
	}

	/**
	 * Shows the message with the detail below it. The title is read under "dialog." + id +
	 * ".title", else the general error title is used.
	 */
	public static void showDialog(final Component parent, final String id, final String message,
			final String detail) {
		LOG.debug("error dialog {}: {} / {}", id, message, detail);
		String title = Messages.getResource("dialog." + id + ".title");
		if (title == null) {
			title = Messages.getString("dialog.error.title");
		}
		final JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(new JLabel("<html>" + message + "</html>"), BorderLayout.NORTH);
		if (detail != null && !detail.isEmpty()) {
			final JTextArea detailArea = new JTextArea(detail);
			detailArea.setEditable(false);
			detailArea.setLineWrap(true);
			detailArea.setWrapStyleWord(true);
			final JScrollPane scrollPane = new JScrollPane(detailArea);
			scrollPane.setPreferredSize(new Dimension(420, 100));
			panel.add(scrollPane, BorderLayout.CENTER);
		}
		JOptionPane.showMessageDialog(parent, panel, title, JOptionPane.ERROR_MESSAGE);
	}
}
