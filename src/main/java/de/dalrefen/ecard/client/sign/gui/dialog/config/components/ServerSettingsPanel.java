/*
 * Builds a labelled grid of text fields, one per field key, and moves their text to and from the
 * sign settings through the subclass's read and write. load copies read's array into the fields by
 * index. save trims the texts and passes them to write, unless the licence is not editable. A
 * locale change rebuilds the view but keeps the text typed so far. read has to return at least as
 * many values as there are field keys, in their order.
 */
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
 * Settings page of a signing server: one text field a line, kept in the sign settings. The texts
 * are read under the page's key: key (title), key.title, key.helpcontext and key.&lt;field&gt;.
 */
public abstract class ServerSettingsPanel extends ProcessConfigComponent {

	private final SignProcess process;

	private final LicenceTyp licenceTyp;

	private final String key;

	private final String[] fieldKeys;

	private final JTextField[] fields;

	private final JPanel content = new JPanel(new GridBagLayout());

	protected ServerSettingsPanel(SignProcess process, LicenceTyp licenceTyp, String key, String... fieldKeys) {
		this.process = process;
		this.licenceTyp = licenceTyp;
		this.key = key;
		this.fieldKeys = fieldKeys;
		// One field per key. initGUI creates the fields and creates them anew on every rebuild.
		fields = new JTextField[fieldKeys.length];
		initGUI();
		// Registering as an observer makes propertyChange run when the locale changes.
		LocaleChanger.getInstance().addObserver(this);
	}

	/**
	 * @return the settings' values of the fields, in the order of the field keys
	 */
	protected abstract String[] read(SignConfig signConfig);

	/**
	 * Sets the fields' trimmed values, in the order of the field keys, into the settings.
	 */
	protected abstract void write(SignConfig signConfig, String[] values);

	private void initGUI() {
		GridBagPanel panel = new GridBagPanel(new double[] {0.0, 1.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder(key + ".title"));
		for (int row = 0; row < fields.length; row++) {
			fields[row] = new JTextField(30);
			Insets insets = new Insets(5, 20, 5, 5);
			JLabel label = new JLabel(Messages.getString(key + "." + fieldKeys[row]));
			label.setLabelFor(fields[row]);
			fields[row].addFocusListener(ComponentUtils.createFocusListenerFor(fields[row]));
			// The label sits in column 0 with no stretch. The field goes in column 1 with weightx
			// 1 and horizontal fill, so it takes the spare width. Example: the second key lands in
			// row 1.
			panel.addComponent(panel, label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, insets, 0, 0));
			panel.addComponent(panel, fields[row], new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, insets, 0, 0));
		}
		content.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		JComponentUtils.setLookByLicence(content, licenceTyp);
	}

	@Override
	public String getHelpContext() {
		return Messages.getString(key + ".helpcontext");
	}

	@Override
	public Icon getIcon() {
		return ComponentUtils.getIcon(key);
	}

	@Override
	public String getTitle() {
		return Messages.getString(key);
	}

	@Override
	public void load() {
		// The values are matched to fields by index, so a shorter array than the field count fails
		// here.
		String[] values = read(process.getConfig());
		for (int i = 0; i < fields.length; i++) {
			fields[i].setText(values[i]);
		}
	}

	@Override
	public void save() {
		// With a licence that is not editable, the settings stay untouched whatever the fields
		// show.
		if (!licenceTyp.isEditable()) {
			return;
		}
		String[] values = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// Surrounding spaces are dropped, so an all-blank field is stored as empty text.
			values[i] = fields[i].getText().trim();
		}
		write(process.getConfig(), values);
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
		// The texts are copied before the rebuild because initGUI replaces every field, and typed
		// but unsaved text would be lost. The labels and title are then read again in the new
		// locale.
		String[] values = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = fields[i].getText();
		}
		content.removeAll();
		initGUI();
		for (int i = 0; i < fields.length; i++) {
			fields[i].setText(values[i]);
		}
		content.revalidate();
	}
}
