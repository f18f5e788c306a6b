/*
 * Builds a three-row panel for the verification server's address and two Base64 certificate texts,
 * and converts between the field contents and strings for the caller. The constructor sets
 * editability once from the licence type. The getters pass the text through textOf, so a blank
 * field reads back as null and any other text comes back trimmed. The setters put the given string
 * in unchanged.
 */
package de.dalrefen.ecard.client.verify.gui.dialog.config.components;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.dialog.AccessibleJLabel;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Fields of the verification server: its address and the two certificates (Base64) that sign
 * its answers. Read only when the licence is not editable.
 */
public class VerifyServerPanel {

	private final JPanel view = new JPanel(new GridBagLayout());

	private final JTextField serverHostField = new JTextField(30);

	private final JTextArea defaultCertificateArea = new JTextArea(4, 30);

	private final JTextArea alternativeCertificateArea = new JTextArea(4, 30);

	public VerifyServerPanel(LicenceTyp licenceTyp) {
		ComponentUtils.setTitledFocusableBorder(view, Messages.getString("config.dialog.verificationserver.server.title"));
		defaultCertificateArea.setLineWrap(true);
		alternativeCertificateArea.setLineWrap(true);
		// A null licence type counts as editable; only a non-null type decides, through
		// isEditable.
		boolean editable = licenceTyp == null || licenceTyp.isEditable();
		serverHostField.setEditable(editable);
		defaultCertificateArea.setEditable(editable);
		alternativeCertificateArea.setEditable(editable);

		addRow(0, "config.dialog.verificationserver.server.url", serverHostField);
		// Each certificate area sits in a scroll pane, so wrapped text longer than the area's four
		// preferred rows scrolls instead of growing the panel.
		addRow(1, "config.dialog.verificationserver.server.certificate", new JScrollPane(defaultCertificateArea));
		addRow(2, "config.dialog.verificationserver.server.certificate2", new JScrollPane(alternativeCertificateArea));
	}

	private void addRow(int row, String key, Component field) {
		// For the certificate rows the label is tied to the scroll pane, because that is the
		// component passed in as field.
		AccessibleJLabel label = new AccessibleJLabel(Messages.getString(key) + ":");
		label.setLabelFor(field);
		// Column 0 holds the label with weight 0 and no fill, and its left inset of 20 indents it.
		// Column 1 holds the field with weight 1.0 and horizontal fill, so all extra width goes to
		// the fields.
		view.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, new Insets(5, 20, 5, 5), 0, 0));
		view.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	}

	public JPanel getView() {
		return view;
	}

	public String getServerHost() {
		return textOf(serverHostField.getText());
	}

	public void setServerHost(String host) {
		serverHostField.setText(host);
	}

	public String getDefaultCertificate() {
		return textOf(defaultCertificateArea.getText());
	}

	public void setDefaultCertificate(String certificateBase64) {
		defaultCertificateArea.setText(certificateBase64);
	}

	public String getAlternativeCertificate() {
		return textOf(alternativeCertificateArea.getText());
	}

	public void setAlternativeCertificate(String certificateBase64) {
		alternativeCertificateArea.setText(certificateBase64);
	}

	/**
	 * @return the trimmed text, or null for an empty field
	 */
	private static String textOf(String text) {
		// For example, "  host  " gives "host", while "   " or null gives null.
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}
}
