/*
 * Builds a settings page with a checkbox and a percentage spinner, and copies their values to and
 * from the SignConfig of the given sign process. load() fills the controls from the config. save()
 * writes them back, but only when the licence type is editable. The spinner is enabled only while
 * the checkbox is both selected and enabled; this is recomputed on each checkbox action and at the
 * end of load(). On a locale change the controls inside the same content panel are rebuilt and
 * start at their defaults until load() runs again.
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
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Settings page "Ansicht": whether a share of the files must have been looked at before they are
 * signed, and how large that share is.
 */
public class VisualizationPanel extends ProcessConfigComponent {

	/**
	 * The config is fetched from the process on every load() and save(), not kept here.
	 */
	private final SignProcess process;

	/**
	 * Decides the look of the content and whether save() writes anything.
	 */
	private final LicenceTyp licenceTyp;

	/**
	 * Created once, so the component returned by getView() stays the same object when a locale
	 * change replaces its children.
	 */
	private final JPanel content = new JPanel(new GridBagLayout());

	private JCheckBox useViewFileBox;

	private JSpinner percentSpinner;

	public VisualizationPanel(SignProcess process, LicenceTyp licenceTyp) {
		this.process = process;
		this.licenceTyp = licenceTyp;
		initGUI();
		// Makes propertyChange run on a locale change.
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		GridBagPanel panel = new GridBagPanel(new double[] {0.0, 1.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("config.dialog.visualization.title"));

		// Wrapping the text in html lets the label break long text over several lines.
		JLabel description = new JLabel("<html>" + Messages.getString("config.dialog.visualization.label") + "</html>");
		ComponentUtils.makeFocusable(description);
		useViewFileBox = new JCheckBox(" " + Messages.getString("config.dialog.visualization.useviewfile"));
		// Also checking isEnabled keeps the spinner off while the checkbox itself is disabled. The
		// lambda reads percentSpinner, which the next line assigns, and it runs only on later user
		// clicks.
		useViewFileBox.addActionListener(e -> percentSpinner.setEnabled(useViewFileBox.isSelected() && useViewFileBox.isEnabled()));
		// Starts at 100, range 0 to 100, step 5: one step up from 95 gives 100, and a further step
		// up leaves 100 unchanged.
		percentSpinner = new JSpinner(new SpinnerNumberModel(100, 0, 100, 5));
		ComponentUtils.addFocusListenerFor(percentSpinner);
		JLabel percentLabel = new JLabel(Messages.getString("config.dialog.visualization.percent"));
		percentLabel.setLabelFor(percentSpinner);

		// The left inset of 20 indents every row under the border title.
		Insets insets = new Insets(5, 20, 5, 5);
		// The description spans both columns and fills the width.
		panel.addComponent(panel, description, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		panel.addComponent(panel, ComponentUtils.layoutCheckbox(useViewFileBox), new GridBagConstraints(0, 1, 2, 1, 1.0,
				0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, percentLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, percentSpinner, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

		// Weight 1.0 with NORTH anchor and only horizontal fill keeps the bordered panel at the
		// top, with free space below it.
		content.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		// Runs after all controls are added, so the licence look covers each of them.
		JComponentUtils.setLookByLicence(content, licenceTyp);
	}

	@Override
	public String getHelpContext() {
		return Messages.getString("config.dialog.visualization.helpcontext");
	}

	@Override
	public Icon getIcon() {
		return ComponentUtils.getIcon("config.dialog.visualization");
	}

	@Override
	public String getTitle() {
		return Messages.getString("config.dialog.visualization");
	}

	@Override
	public void load() {
		SignConfig signConfig = process.getConfig();
		useViewFileBox.setSelected(signConfig.isUseViewFile());
		percentSpinner.setValue(signConfig.getPercentOfViewed());
		// setSelected does not fire the checkbox's ActionListener, so the spinner's enabled state
		// has to be set here.
		percentSpinner.setEnabled(useViewFileBox.isSelected() && useViewFileBox.isEnabled());
	}

	@Override
	public void save() {
		// Without an editable licence the config keeps its previous values.
		if (!licenceTyp.isEditable()) {
			return;
		}
		SignConfig signConfig = process.getConfig();
		signConfig.setUseViewFile(useViewFileBox.isSelected());
		// The model was built with int values, so the Number is turned back into an int.
		signConfig.setPercentOfViewed(((Number) percentSpinner.getValue()).intValue());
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
		// A new checkbox and spinner replace the old ones, showing text in the new locale.
		content.removeAll();
		initGUI();
		content.revalidate();
	}
}
