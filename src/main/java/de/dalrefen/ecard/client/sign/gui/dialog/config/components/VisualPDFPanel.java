/*
 * Settings page for visible PDF signatures. It builds its controls in initGUI, fills them from
 * SignConfig in load, and writes them back in save unless the licence is not editable. The
 * template image is held in the image field rather than in a control: templateField only displays
 * it, and changes arrive through setImage from the remove button or from the SelectedFileHandler
 * methods. A locale change rebuilds the controls, and showImage puts the held path back into the
 * new field.
 */
package de.dalrefen.ecard.client.sign.gui.dialog.config.components;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.SelectedFileHandler;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.view.component.GridBagPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Settings page "Sichtbare PDF-Signatur": whether PDF signatures go visibly into a free signature
 * field, whether a new field is placed when there is none, its page and size, and the template it
 * shows (an image, or the signer's text when there is no template).
 */
public class VisualPDFPanel extends ProcessConfigComponent implements SelectedFileHandler {

	private final SignProcess process;

	private final LicenceTyp licenceTyp;

	private final JPanel content = new JPanel(new GridBagLayout());

	/**
	 * initGUI assigns every control field, so after a rebuild these refer to the new controls.
	 */
	private JCheckBox useFieldBox;

	private JCheckBox createFieldBox;

	private JRadioButton firstPageButton;

	private JRadioButton lastPageButton;

	private JSpinner widthSpinner;

	private JSpinner heightSpinner;

	private JTextField templateField;

	/** Path of the chosen image, empty for none. */
	private String image = "";

	public VisualPDFPanel(SignProcess process, LicenceTyp licenceTyp) {
		this.process = process;
		this.licenceTyp = licenceTyp;
		initGUI();
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		GridBagPanel panel = new GridBagPanel(new double[] {0.0, 1.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("config.dialog.visualpdf.title"));

		useFieldBox = new JCheckBox(" " + Messages.getString("config.dialog.visualpdf.usefield"));
		createFieldBox = new JCheckBox(" " + Messages.getString("config.dialog.visualpdf.createfield"));
		// The create box is usable only while the use box is selected and itself enabled. load
		// repeats this rule because setSelected fires no action event.
		useFieldBox.addActionListener(e -> createFieldBox.setEnabled(useFieldBox.isSelected() && useFieldBox.isEnabled()));

		firstPageButton = new JRadioButton(Messages.getString("config.dialog.visualpdf.page.first"));
		lastPageButton = new JRadioButton(Messages.getString("config.dialog.visualpdf.page.last"));
		// The ButtonGroup keeps the two page buttons exclusive.
		ButtonGroup pageGroup = new ButtonGroup();
		pageGroup.add(firstPageButton);
		pageGroup.add(lastPageButton);
		JPanel pagePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		pagePanel.add(firstPageButton);
		pagePanel.add(lastPageButton);
		JLabel pageLabel = new JLabel(Messages.getString("config.dialog.visualpdf.page"));
		pageLabel.setLabelFor(firstPageButton);

		// Width starts at 6.0 and height at 2.0. Both accept 0.5 to 50.0 in steps of 0.1, and
		// their models hold Double values.
		widthSpinner = new JSpinner(new SpinnerNumberModel(6.0, 0.5, 50.0, 0.1));
		ComponentUtils.addFocusListenerFor(widthSpinner);
		JLabel widthLabel = new JLabel(Messages.getString("config.dialog.visualpdf.width"));
		widthLabel.setLabelFor(widthSpinner);
		heightSpinner = new JSpinner(new SpinnerNumberModel(2.0, 0.5, 50.0, 0.1));
		ComponentUtils.addFocusListenerFor(heightSpinner);
		JLabel heightLabel = new JLabel(Messages.getString("config.dialog.visualpdf.height"));
		heightLabel.setLabelFor(heightSpinner);

		templateField = new JTextField(25);
		// Not editable by typing: the path changes only through setImage.
		templateField.setEditable(false);
		templateField.addFocusListener(ComponentUtils.createFocusListenerFor(templateField));
		JLabel templateLabel = new JLabel(Messages.getString("config.dialog.visualpdf.template"));
		templateLabel.setLabelFor(templateField);
		// This panel is passed to the load action as its SelectedFileHandler.
		JButton imageButton = new JButton(Document.getInstance().getActionFactory().createLoadPDFSignatureImageAction(this));
		JButton noImageButton = new JButton(Messages.getString("config.dialog.visualpdf.template.remove"));
		// The empty path means no template.
		noImageButton.addActionListener(e -> setImage(""));
		JPanel templatePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
		templatePanel.add(templateField);
		templatePanel.add(imageButton);
		templatePanel.add(noImageButton);

		Insets insets = new Insets(5, 20, 5, 5);
		int row = 0;
		// The check boxes span both columns. The other lines go through addRow, with the label in
		// column 0, so rows run from 0 to 5.
		panel.addComponent(panel, ComponentUtils.layoutCheckbox(useFieldBox), new GridBagConstraints(0, row++, 2, 1,
				1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, ComponentUtils.layoutCheckbox(createFieldBox), new GridBagConstraints(0, row++, 2, 1,
				1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
		addRow(panel, row++, pageLabel, pagePanel, insets);
		addRow(panel, row++, widthLabel, widthSpinner, insets);
		addRow(panel, row++, heightLabel, heightSpinner, insets);
		addRow(panel, row, templateLabel, templatePanel, insets);

		content.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		JComponentUtils.setLookByLicence(content, licenceTyp);
		// Runs last so that a new templateField shows the image already held, or the no-template
		// text.
		showImage();
	}

	private static void addRow(GridBagPanel panel, int row, JLabel label, JComponent component, Insets insets) {
		panel.addComponent(panel, label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, component, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
	}

	private void setImage(String image) {
		// null becomes empty text, so image is never null, which showImage and getLastFolder rely
		// on.
		this.image = image != null ? image : "";
		showImage();
	}

	private void showImage() {
		// The no-template text is only displayed. save writes image, not this field's text.
		templateField.setText(image.isEmpty()
				? Messages.getString("config.dialog.visualpdf.visualisation.template.none")
				: image);
	}

	@Override
	public String getHelpContext() {
		return Messages.getString("config.dialog.visualpdf.helpcontext");
	}

	@Override
	public Icon getIcon() {
		return ComponentUtils.getIcon("config.dialog.visualpdf");
	}

	@Override
	public String getTitle() {
		return Messages.getString("config.dialog.visualpdf");
	}

	@Override
	public void load() {
		SignConfig signConfig = process.getConfig();
		useFieldBox.setSelected(signConfig.isPdfSignatureExtentionUseField());
		createFieldBox.setSelected(signConfig.isPdfSignatureExtentionCreateField());
		createFieldBox.setEnabled(useFieldBox.isSelected() && useFieldBox.isEnabled());
		// Page 1 selects first. Any other stored value, for example -1 or 3, selects last.
		firstPageButton.setSelected(signConfig.getPdfSignatureExtentionPage() == 1);
		lastPageButton.setSelected(signConfig.getPdfSignatureExtentionPage() != 1);
		widthSpinner.setValue(signConfig.getPdfSignatureExtentionVisualWidth());
		heightSpinner.setValue(signConfig.getPdfSignatureExtentionVisualHeight());
		setImage(signConfig.getPdfSignatureExtentionImage());
	}

	@Override
	public void save() {
		if (!licenceTyp.isEditable()) {
			return;
		}
		SignConfig signConfig = process.getConfig();
		signConfig.setPdfSignatureExtentionUseField(useFieldBox.isSelected());
		signConfig.setPdfSignatureExtentionCreateField(createFieldBox.isSelected());
		// Stored as 1 for the first page and -1 otherwise, including when neither button is
		// selected.
		signConfig.setPdfSignatureExtentionPage(firstPageButton.isSelected() ? 1 : -1);
		// Cast to Number because getValue returns Object. The model holds a Double.
		signConfig.setPdfSignatureExtentionVisualWidth(((Number) widthSpinner.getValue()).doubleValue());
		signConfig.setPdfSignatureExtentionVisualHeight(((Number) heightSpinner.getValue()).doubleValue());
		signConfig.setPdfSignatureExtentionImage(image);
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
		// content is emptied and rebuilt with the new texts. Because image is a field, its path
		// survives the rebuild.
		content.removeAll();
		initGUI();
		content.revalidate();
	}

	// SelectedFileHandler (image chooser)

	@Override
	public void setFileToLoad(File file) {
		// null: the chooser was cancelled, the image stays
		if (file != null) {
			// The absolute path is stored so that getLastFolder can take its parent.
			setImage(file.getAbsolutePath());
		}
	}

	@Override
	public void setFilesToLoad(File[] files) {
		// Only the first of several files is used. A null or empty array is ignored.
		if (files != null && files.length > 0) {
			setFileToLoad(files[0]);
		}
	}

	@Override
	public File getLastFolder() {
		// Opens the chooser in the folder of the current image, or returns null when there is
		// none. Example: a path in a folder named img gives that img folder.
		return image.isEmpty() ? null : new File(image).getParentFile();
	}
}
