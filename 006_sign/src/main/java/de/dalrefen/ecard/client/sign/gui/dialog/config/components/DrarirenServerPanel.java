package de.dalrefen.ecard.client.sign.gui.dialog.config.components;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.view.component.GridBagPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings page of the signing server: its address, the profile and the user name, kept in the
 * sign settings.
 */
public class DrarirenServerPanel extends ProcessConfigComponent {

	private final SignProcess process;

	private final LicenceTyp licenceTyp;

	private final JPanel content = new JPanel(new GridBagLayout());

	private JTextField urlField;

	private JTextField profileField;

	private JTextField userField;

	public DrarirenServerPanel(SignProcess process, LicenceTyp licenceTyp) {
		this.process = process;
		this.licenceTyp = licenceTyp;
		initGUI();
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		GridBagPanel panel = new GridBagPanel(new double[] {0.0, 1.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("config.dialog.drariren.title"));
		urlField = new JTextField(30);
		profileField = new JTextField(30);
		userField = new JTextField(30);
		addRow(panel, 0, "config.dialog.drariren.url", urlField);
		addRow(panel, 1, "config.dialog.drariren.profile", profileField);
		addRow(panel, 2, "config.dialog.drariren.user", userField);
		content.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		JComponentUtils.setLookByLicence(content, licenceTyp);
	}

	static void addRow(GridBagPanel panel, int row, String key, JTextField field) {
		JLabel label = new JLabel(Messages.getString(key));
		label.setLabelFor(field);
		field.addFocusListener(ComponentUtils.createFocusListenerFor(field));
		Insets insets = new Insets(5, 20, 5, 5);
		panel.addComponent(panel, label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));
	}

	@Override
	public String getHelpContext() {
		return Messages.getString("config.dialog.drariren.helpcontext");
	}

	@Override
	public Icon getIcon() {
		return ComponentUtils.getIcon("config.dialog.drariren");
	}

	@Override
	public String getTitle() {
		return Messages.getString("config.dialog.drariren");
	}

	@Override
	public void load() {
		SignConfig signConfig = process.getConfig();
		urlField.setText(signConfig.getDrarirenServerUrl());
		profileField.setText(signConfig.getDrarirenServerProfile());
		userField.setText(signConfig.getDrarirenServerUser());
	}

	@Override
	public void save() {
		if (!licenceTyp.isEditable()) {
			return;
		}
		SignConfig signConfig = process.getConfig();
		signConfig.setDrarirenServerUrl(urlField.getText().trim());
		signConfig.setDrarirenServerProfile(profileField.getText().trim());
		signConfig.setDrarirenServerUser(userField.getText().trim());
	}

	@Override
	public JComponent getView() {
		return content;
	}

	@Override
	public LicenceTyp getLicenceTyp() {
		return licenceTyp;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String url = urlField.getText();
		String profile = profileField.getText();
		String user = userField.getText();
		content.removeAll();
		initGUI();
		urlField.setText(url);
		profileField.setText(profile);
		userField.setText(user);
		content.revalidate();
	}
}
