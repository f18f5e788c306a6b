/*
 * Asks for a licence key in an OK/Cancel dialog and checks it by constructing a LicenceKeyEngine.
 * A key the engine throws a RuntimeException for gets an error message; an accepted key is only
 * logged, and the engine instance is thrown away.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.model.licence.LicenceKeyEngine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Lets the user enter a licence key and has it checked by the LicenceKeyEngine. A refused key is
 * reported; nothing is stored.
 */
public class LicenceKeyDialogAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.licencekey";

	LicenceKeyDialogAction(final Component parent) {
		super(ACTION_NAME_KEY, parent);
		setKeyAndIcon(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final JTextField keyField = new JTextField(32);
		final JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.add(new JLabel(Messages.getString("dialog.licencekey.message")), BorderLayout.NORTH);
		panel.add(keyField, BorderLayout.CENTER);
		final String title = Messages.getString("dialog.licencekey.title");
		if (JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// Spaces around the entered key are cut off before the check.
		final String key = keyField.getText().trim();
		try {
			// The constructor is the whole check: a refusal only shows up as a RuntimeException.
			new LicenceKeyEngine(key);
			LOG.info("licence key read");
		} catch (RuntimeException ex) {
			// Only the exception's message goes to the log, not the key the user typed.
			LOG.info("licence key refused: {}", ex.getMessage());
			JOptionPane.showMessageDialog(parent, Messages.getString("dialog.licencekey.invalid.message"), title,
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
