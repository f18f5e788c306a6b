/*
 * A configuration dialog page with one checkbox that controls deleting source files after
 * encryption, bound to the EncryptConfig of the given process. load copies the config flag into
 * the checkbox and save copies it back; both cast process.getConfig() to EncryptConfig, so the
 * process must carry that config type. The page registers with LocaleChanger and rebuilds its
 * content on a property change, carrying the checkbox state across the rebuild. The licence type
 * is only stored and returned here.
 */
package de.dalrefen.ecard.client.encrypt.gui.dialog.config.components;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptConfig;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.view.component.GridBagPanel;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EncryptConfigPanel extends ProcessConfigComponent {

	private final ProcessI process;

	/**
	 * Stable container handed out by getView; rebuilds replace its children, not the panel, so the
	 * dialog's reference stays valid.
	 */
	private final JPanel content = new JPanel(new GridBagLayout());

	/**
	 * Replaced on each initGUI, so load, save and propertyChange work on the newest checkbox.
	 */
	private JCheckBox useDeleteSource;
	private LicenceTyp licenceTyp = null;

	public EncryptConfigPanel(final ProcessI process, LicenceTyp licenceTyp) {
		this.process = process;
		this.licenceTyp = licenceTyp;
		initGUI();
		// Registered after initGUI, so a property change cannot arrive before the checkbox exists.
		LocaleChanger.getInstance().addObserver(this);
	}

	/**
	 * Builds the page into the content panel with a new checkbox on each call. Selection shown
	 * afterwards comes only from a later load().
	 */
	private void initGUI() {

		// The inner wrapper fills the single cell of content horizontally and is anchored at the
		// top.
		final JPanel result = new JPanel(new GridBagLayout());
		result.add(getDeleteSourcePanel(), new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));

		content.add(result, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5,
						5, 5, 5), 0, 0));
	}

	private JComponent getDeleteSourcePanel() {

		// One column taking all extra width; the label goes in row 0 and the checkbox in row 1.
		double[] colWeights = { 1.0 };
		GridBagPanel result = new GridBagPanel(colWeights);
		result.setBorder(ComponentUtils
				.createTitledCurvedBorder("encrypt.delete_source"));

		JLabel description = new JLabel(
				Messages.getString("config.dialog.encrypt.delete_source.label"));
		// A focusable label lets keyboard focus land on the description text, and the listener
		// from ComponentUtils reacts to that focus.
		description.setFocusable(true);
		description.addFocusListener(ComponentUtils
				.createFocusListenerFor(description));

		useDeleteSource = new JCheckBox(
				" "
						+ Messages.getString("config.dialog.encrypt.delete_source.title"));

		JPanel useDeleteSourceCheckBoxPanel = ComponentUtils
				.layoutCheckbox(useDeleteSource);

		// Shared insets indent both rows 20 pixels from the left.
		Insets insets = new Insets(5, 20, 10, 5);

		result.addComponent(result, description, new GridBagConstraints(0, 0,
				1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, insets, 0, 0));

		result.addComponent(result, useDeleteSourceCheckBoxPanel,
				new GridBagConstraints(0, 1, 1, 1, 0, 0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						insets, 0, 0));

		return result;
	}

	@Override
	public String getHelpContext() {
		return Messages.getString("config.dialog.encrypt.helpcontext");
	}

	@Override
	public Icon getIcon() {
		return ComponentUtils.getIcon("config.dialog.encrypt"); //$NON-NLS-1$
	}

	@Override
	public String getTitle() {
		return Messages.getString("config.dialog.encrypt");
	}

	@Override
	public void load() {
		// Throws ClassCastException if the process holds another config type.
		EncryptConfig encryptConfig = (EncryptConfig) process.getConfig();
		useDeleteSource.setSelected(encryptConfig.useDeleteSource());
	}

	@Override
	public void save() {
		EncryptConfig encryptConfig = (EncryptConfig) process.getConfig();
		// Only changes the in-memory flag; it reaches XMLProperties when EncryptConfig.store is
		// called.
		encryptConfig.useDeleteSource(useDeleteSource.isSelected());
	}

	@Override
	public JComponent getView() {

		return content;
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Clears the old content before the rebuild, so its components are not shown twice; the
		// new checkbox keeps the state of the old one.
		boolean deleteSource = useDeleteSource.isSelected();
		content.removeAll();
		initGUI();
		useDeleteSource.setSelected(deleteSource);
		// revalidate lays out the rebuilt children again.
		content.revalidate();

	}

	/**
	 * @return the licenceTyp
	 */
	public LicenceTyp getLicenceTyp() {
		// Kept for callers; the panel itself never reads it.
		return licenceTyp;
	}

	/**
	 * @param licenceTyp
	 *            the licenceTyp to set
	 */
	public void setLicenceTyp(LicenceTyp licenceTyp) {
		this.licenceTyp = licenceTyp;
	}

}
