package de.dalrefen.ecard.client.decrypt.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.SelectTargetFolderHandler;
import de.dalrefen.ecard.client.control.step.AbstractSelectTargetDir;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.decrypt.control.step.SelectTargetDir;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

/**
 * Target folder view: next to the source or into one chosen folder, plus one check box for the
 * ZIP option of the process (unpack after decrypting here, zip before encrypting for encrypt).
 */
public class SelectTargetDirView extends JPanel implements StepChangedListener, SelectTargetFolderHandler,
		PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private final transient AbstractSelectTargetDir step;

	private final String zipKey;

	private final transient BooleanSupplier zipChoice;

	private final transient Consumer<Boolean> zipSetter;

	private JRadioButton sameAsSource;

	private JRadioButton oneSpecial;

	private JTextField folderField;

	private JCheckBox zipBox;

	public SelectTargetDirView(SelectTargetDir step) {
		this(step, "unzip", step::extractZipAfterDecrypt, step::extractZipAfterDecrypt);
	}

	/**
	 * @param zipKey texts under "view.step.selecttargetfolder.&lt;zipKey&gt;", licence under the step's
	 *            key + "/&lt;zipKey&gt;"
	 */
	protected SelectTargetDirView(AbstractSelectTargetDir step, String zipKey, BooleanSupplier zipChoice,
			Consumer<Boolean> zipSetter) {
		this.step = step;
		this.zipKey = zipKey;
		this.zipChoice = zipChoice;
		this.zipSetter = zipSetter;
		initGUI();
		step.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		add(new DescriptionPanel("step." + step.getStepName()), BorderLayout.NORTH);

		JPanel content = new JPanel(new GridBagLayout());
		Insets insets = new Insets(5, 5, 5, 5);
		sameAsSource = new JRadioButton(Messages.getString("view.step.selecttargetfolder.sameassource"));
		oneSpecial = new JRadioButton(Messages.getString("view.step.selecttargetfolder.onespecial"));
		ButtonGroup group = new ButtonGroup();
		group.add(sameAsSource);
		group.add(oneSpecial);
		sameAsSource.addActionListener(e -> setSameAsSource());
		oneSpecial.addActionListener(e -> {
			step.setTargetFolderTyp(TargetFolderType.oneSpecial);
			stateChanged(null);
		});
		folderField = new JTextField(30);
		folderField.setEditable(false);
		IconButton chooseButton = new IconButton();
		chooseButton.setAction(Document.getInstance().getActionFactory().createSelectTargetFolder(this,
				"action.selecttargetfolder"));

		JPanel folderPanel = new JPanel(new GridBagLayout());
		folderPanel.add(sameAsSource, new GridBagConstraints(0, 0, 2, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
		folderPanel.add(oneSpecial, new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
		folderPanel.add(folderField, new GridBagConstraints(0, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 5), 0, 0));
		folderPanel.add(chooseButton, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
		JComponentUtils.setLookByLicence(folderPanel, licence("/targetfolder"), content, new GridBagConstraints(0,
				0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		zipBox = new JCheckBox(Messages.getString("view.step.selecttargetfolder." + zipKey));
		zipBox.addActionListener(e -> zipSetter.accept(zipBox.isSelected()));
		JComponentUtils.setLookByLicence(zipBox, licence("/" + zipKey), content, new GridBagConstraints(0, 1, 1, 1,
				1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
		add(content, BorderLayout.CENTER);
		stateChanged(null);
	}

	private LicenceTyp licence(String suffix) {
		return Document.getInstance().getProductFunctions().getLicence(step.getLicenceTypKey() + suffix);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		boolean special = step.getTargetFolderTyp() == TargetFolderType.oneSpecial;
		oneSpecial.setSelected(special);
		sameAsSource.setSelected(!special);
		folderField.setText(step.getTargetFolder() != null ? step.getTargetFolder() : "");
		zipBox.setSelected(zipChoice.getAsBoolean());
	}

	@Override
	public void setActive(boolean active) {
		if (active) {
			stateChanged(null);
		}
	}

	@Override
	public void setTargetFolder(String path) {
		if (path != null) {
			step.setTargetFolder(path);
			step.setTargetFolderTyp(TargetFolderType.oneSpecial);
		}
		stateChanged(null);
	}

	@Override
	public void setLocalCopyFolder(String path) {
		if (path != null) {
			step.setLocalCopyFolder(path);
		}
	}

	@Override
	public void setSameAsSource() {
		step.setTargetFolderTyp(TargetFolderType.sameAsSourceFolder);
		stateChanged(null);
	}

	@Override
	public File getLastFolder() {
		return step.getTargetFolder() != null ? new File(step.getTargetFolder()) : null;
	}

	@Override
	public File getLastLocalCopyFolder() {
		return step.getLocalCopyFolder() != null ? new File(step.getLocalCopyFolder()) : null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		removeAll();
		initGUI();
		revalidate();
	}
}
