package de.dalrefen.ecard.client.decrypt.gui;

import de.dalrefen.ecard.client.Messages;

import java.awt.Component;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks for a password (of a key store, or the one a file is encrypted with). Texts under
 * "dialog.password.&lt;key&gt;.title" and "dialog.password.&lt;key&gt;.message".
 */
public final class PasswordDialog {

	private static final Logger LOG = LogManager.getLogger(PasswordDialog.class);

	private PasswordDialog() {
	}

	/**
	 * Asks on the event thread, also when called from another thread.
	 *
	 * @param repeat the password is typed twice, must match and must not be empty (for a new
	 *            password)
	 * @return the password, or null if the user cancelled
	 */
	public static char[] ask(Component parent, String key, boolean repeat) {
		char[][] password = new char[1][];
		Runnable ask = () -> password[0] = show(parent, key, repeat);
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				ask.run();
			} else {
				SwingUtilities.invokeAndWait(ask);
			}
		} catch (InvocationTargetException e) {
			LOG.error(e, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return password[0];
	}

	private static char[] show(Component parent, String key, boolean repeat) {
		String title = Messages.getString("dialog.password." + key + ".title");
		JPasswordField field = new JPasswordField(20);
		JPasswordField repeatField = new JPasswordField(20);
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
		panel.add(new JLabel(Messages.getString("dialog.password." + key + ".message")));
		panel.add(field);
		if (repeat) {
			panel.add(new JLabel(Messages.getString("dialog.password.repeat")));
			panel.add(repeatField);
		}
		// The option pane would focus its OK button; the password field gets the focus instead.
		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
			private static final long serialVersionUID = 1L;

			@Override
			public void selectInitialValue() {
				field.requestFocusInWindow();
			}
		};
		while (true) {
			JDialog dialog = pane.createDialog(parent, title);
			dialog.setVisible(true);
			dialog.dispose();
			if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
				return null;
			}
			char[] password = field.getPassword();
			char[] repeated = repeatField.getPassword();
			boolean accepted = !repeat || (password.length > 0 && Arrays.equals(password, repeated));
			Arrays.fill(repeated, '\0');
			if (accepted) {
				return password;
			}
			Arrays.fill(password, '\0');
			field.setText("");
			repeatField.setText("");
			JOptionPane.showMessageDialog(parent, Messages.getString("dialog.password.mismatch.message"), title,
					JOptionPane.WARNING_MESSAGE);
		}
	}
}
