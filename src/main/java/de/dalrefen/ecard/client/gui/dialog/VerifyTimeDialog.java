package de.dalrefen.ecard.client.gui.dialog;

import de.dalrefen.ecard.client.Messages;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Asks at which time a certificate is checked: now (local time) or at a time the user enters.
 */
public final class VerifyTimeDialog {

	private static boolean localTime = true;

	private VerifyTimeDialog() {
	}

	/**
	 * Shows the question. With OK and a time entered, the given date is set to that time.
	 *
	 * @return 0 for OK, anything else for cancel
	 */
	public static int showDialog(final Component parent, final Date date) {
		final JRadioButton localTimeButton = new JRadioButton(Messages.getString("dialog.verifytime.localtime"));
		final JRadioButton givenTimeButton = new JRadioButton(Messages.getString("dialog.verifytime.giventime"));
		final ButtonGroup group = new ButtonGroup();
		group.add(localTimeButton);
		group.add(givenTimeButton);
		localTimeButton.setSelected(true);

		final JSpinner timeSpinner = new JSpinner(new SpinnerDateModel(date, null, null, java.util.Calendar.MINUTE));
		timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "dd.MM.yyyy HH:mm:ss"));
		timeSpinner.setEnabled(false);
		givenTimeButton.addItemListener(e -> timeSpinner.setEnabled(givenTimeButton.isSelected()));

		final JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
		panel.add(new JLabel(Messages.getString("dialog.verifytime.message")));
		panel.add(localTimeButton);
		panel.add(givenTimeButton);
		panel.add(timeSpinner);

		final int result = JOptionPane.showConfirmDialog(parent, panel, Messages.getString("dialog.verifytime.title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			localTime = localTimeButton.isSelected();
			if (!localTime) {
				date.setTime(((Date) timeSpinner.getValue()).getTime());
			}
		}
		return result;
	}

	/** True if the last confirmed choice was the local time. */
	public static boolean isLocalTime() {
		return localTime;
	}
}
