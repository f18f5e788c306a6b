/*
 * A settings page with one checkbox for deleting the encrypted files after decrypting, kept in
 * step with the process's DecryptConfig. load copies the config value into the checkbox and save
 * writes the checkbox back, so a change takes effect only when save is called. A locale change
 * rebuilds the page's children inside the same content panel.
 */
package de.dalrefen.ecard.client.decrypt.gui.dialog.config.components;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptConfig;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings page of the decrypt process: delete the encrypted files after decrypting.
 */
public class DecryptConfigPanel extends ProcessConfigComponent {

	private final ProcessI process;

	private final LicenceTyp licenceTyp;

	/**
	 * Final and returned by getView, so the component handed out stays the same across rebuilds;
	 * only its children are replaced.
	 */
	private final JPanel content = new JPanel(new BorderLayout());

	/**
	 * Replaced by each rebuild; load and save always act on the checkbox that is currently shown.
	 */
	private JCheckBox useDeleteSource;

	public DecryptConfigPanel(ProcessI process, LicenceTyp licenceTyp) {
		this.process = process;
		this.licenceTyp = licenceTyp;
		initGUI();
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 5));
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("decrypt.delete_source"));
		JLabel description = ComponentUtils.makeFocusable(new JLabel(Messages.getString("config.dialog.decrypt.delete_source.label")));
		panel.add(description);
		// On the first build the field is still null, so the box starts unchecked; on a rebuild
		// the old box's state carries over, so an unsaved tick survives a locale change.
		boolean selected = useDeleteSource != null && useDeleteSource.isSelected();
		useDeleteSource = new JCheckBox(" " + Messages.getString("config.dialog.decrypt.delete_source.title"), selected);
		panel.add(ComponentUtils.layoutCheckbox(useDeleteSource));
		content.add(panel, BorderLayout.NORTH);
	}

	@Override
	public String getHelpContext() {
		return Messages.getString("config.dialog.decrypt.helpcontext");
	}

	@Override
	public Icon getIcon() {
		return ComponentUtils.getIcon("config.dialog.decrypt");
	}

	@Override
	public String getTitle() {
		return Messages.getString("config.dialog.decrypt");
	}

	@Override
	public void load() {
		// Requires the process config to be a DecryptConfig; any other type makes the cast throw.
		useDeleteSource.setSelected(((DecryptConfig) process.getConfig()).useDeleteSource());
	}

	@Override
	public void save() {
		((DecryptConfig) process.getConfig()).useDeleteSource(useDeleteSource.isSelected());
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
		// The old panel is removed before initGUI adds the rebuilt one, and revalidate lays out
		// the new children.
		content.removeAll();
		initGUI();
		content.revalidate();
	}
}
