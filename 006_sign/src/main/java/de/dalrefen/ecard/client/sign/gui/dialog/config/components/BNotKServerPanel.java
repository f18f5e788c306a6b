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
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings page of the BNotK signing server: its address and the user name, kept in the sign
 * settings.
 */
public class BNotKServerPanel extends ProcessConfigComponent {

	private final SignProcess process;

	private final LicenceTyp licenceTyp;

	private final JPanel content = new JPanel(new GridBagLayout());

	private JTextField urlField;

	private JTextField userField;

	public BNotKServerPanel(SignProcess process, LicenceTyp licenceTyp) {
		this.process = process;
		this.licenceTyp = licenceTyp;
		initGUI();
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		GridBagPanel panel = new GridBagPanel(new double[] {0.0, 1.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("config.dialog.bnotk.title"));
		urlField = new JTextField(30);
		userField = new JTextField(30);
		DrarirenServerPanel.addRow(panel, 0, "config.dialog.bnotk.url", urlField);
		DrarirenServerPanel.addRow(panel, 1, "config.dialog.bnotk.user", userField);
		content.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		JComponentUtils.setLookByLicence(content, licenceTyp);
	}

	@Override
	public String getHelpContext() {
		return Messages.getString("config.dialog.bnotk.helpcontext");
	}

	@Override
	public Icon getIcon() {
		return ComponentUtils.getIcon("config.dialog.bnotk");
	}

	@Override
	public String getTitle() {
		return Messages.getString("config.dialog.bnotk");
	}

	@Override
	public void load() {
		SignConfig signConfig = process.getConfig();
		urlField.setText(signConfig.getBNotKServerUrl());
		userField.setText(signConfig.getBNotKServerUser());
	}

	@Override
	public void save() {
		if (!licenceTyp.isEditable()) {
			return;
		}
		SignConfig signConfig = process.getConfig();
		signConfig.setBNotKServerUrl(urlField.getText().trim());
		signConfig.setBNotKServerUser(userField.getText().trim());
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
		String user = userField.getText();
		content.removeAll();
		initGUI();
		urlField.setText(url);
		userField.setText(user);
		content.revalidate();
	}
}
