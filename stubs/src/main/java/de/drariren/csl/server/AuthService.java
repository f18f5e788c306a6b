/*
 * Stand-in for the maker's signature library (csl): sign-in settings for the remote services (the
 * Keycloak deployment) and the user's name and password, asked for in a small dialog.
 */
package de.drariren.csl.server;

import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.keycloak.adapters.KeycloakDeployment;

/**
 * Sign-in data of the user.
 */
public class AuthService {

	private static final Logger LOG = LogManager.getLogger(AuthService.class);

	private final KeycloakDeployment keycloakDeployment;
	private String username;
	private String password;

	public AuthService() {
		this(new KeycloakDeployment());
	}

	public AuthService(KeycloakDeployment keycloakDeployment) {
		this.keycloakDeployment = keycloakDeployment;
	}

	public KeycloakDeployment getKeycloakDeployment() {
		return keycloakDeployment;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Asks the user for name and password. A cancelled dialog leaves both unchanged.
	 */
	public void requestUsernamePassword() {
		Runnable ask = () -> {
			JTextField userField = new JTextField(username == null ? "" : username, 20);
			JPasswordField passwordField = new JPasswordField(20);
			JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
			JLabel userLabel = new JLabel("Benutzername:");
			userLabel.setLabelFor(userField);
			JLabel passwordLabel = new JLabel("Passwort:");
			passwordLabel.setLabelFor(passwordField);
			panel.add(userLabel);
			panel.add(userField);
			panel.add(passwordLabel);
			panel.add(passwordField);
			int result = JOptionPane.showConfirmDialog(null, panel, "Anmeldung", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
			if (result == JOptionPane.OK_OPTION) {
				username = userField.getText();
				password = new String(passwordField.getPassword());
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			ask.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(ask);
		} catch (InvocationTargetException e) {
			LOG.error("sign-in dialog failed", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
