package de.dalrefen.ecard.client.verify.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.SelectTargetFolderHandler;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.AccessibleRadioButton;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.verify.control.step.Options;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

/**
 * View of the verify options: the protocols are written next to each checked file or into one
 * chosen folder.
 */
public class OptionsView extends JPanel implements StepChangedListener, SelectTargetFolderHandler,
		PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private final transient Options optionsStep;

	private AccessibleRadioButton sameAsSourceButton;

	private AccessibleRadioButton oneSpecialButton;

	private JTextField folderField;

	public OptionsView(Options step) {
		optionsStep = step;
		initGUI();
		optionsStep.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		add(new DescriptionPanel("step." + optionsStep.getStepName().toString()), BorderLayout.NORTH);

		JPanel folderPanel = new JPanel(new GridBagLayout());
		ComponentUtils.setTitledFocusableBorder(folderPanel, Messages.getString("view.step.options.reportfolder.title"));

		sameAsSourceButton = new AccessibleRadioButton(Messages.getString("view.step.options.reportfolder.sameassource"));
		oneSpecialButton = new AccessibleRadioButton(Messages.getString("view.step.options.reportfolder.onespecial"));
		ButtonGroup group = new ButtonGroup();
		group.add(sameAsSourceButton);
		group.add(oneSpecialButton);
		sameAsSourceButton.addActionListener(e -> setSameAsSource());
		oneSpecialButton.addActionListener(e -> {
			optionsStep.setTargetFolderTyp(TargetFolderType.oneSpecial);
			stateChanged(null);
		});

		folderField = new JTextField(30);
		folderField.setEditable(false);
		IconButton chooseButton = new IconButton();
		chooseButton.setAction(Document.getInstance().getActionFactory()
				.createSelectTargetFolder(this, "action.verify.selectreportfolder"));

		JPanel oneSpecialPanel = new JPanel(new GridBagLayout());
		oneSpecialPanel.add(oneSpecialButton, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oneSpecialPanel.add(folderField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 5), 0, 0));
		oneSpecialPanel.add(chooseButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		Insets insets = new Insets(5, 10, 5, 10);
		folderPanel.add(sameAsSourceButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		JComponentUtils.setLookByLicence(oneSpecialPanel, Document.getInstance().getProductFunctions()
				.getLicence(optionsStep.getLicenceTypKey() + "/targetfolder"), folderPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
						GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JPanel north = new JPanel(new BorderLayout());
		north.add(folderPanel, BorderLayout.NORTH);
		add(north, BorderLayout.CENTER);

		stateChanged(null);
		JComponentUtils.setLookByLicence(this, optionsStep.getLicenceTyp());
	}

	/**
	 * Shows the choice of the form.
	 */
	@Override
	public void stateChanged(ChangeEvent event) {
		boolean oneSpecial = optionsStep.getTargetFolderTyp() == TargetFolderType.oneSpecial;
		oneSpecialButton.setSelected(oneSpecial);
		sameAsSourceButton.setSelected(!oneSpecial);
		String folder = optionsStep.getTargetFolder();
		folderField.setText(folder != null ? folder : "");
	}

	@Override
	public void setActive(boolean active) {
		if (active) {
			stateChanged(null);
		}
	}

	@Override
	public void setTargetFolder(String path) {
		// null: the chooser was cancelled, the choice stays as it is.
		if (path != null) {
			optionsStep.setTargetFolder(path);
			optionsStep.setTargetFolderTyp(TargetFolderType.oneSpecial);
		}
		stateChanged(null);
	}

	@Override
	public void setLocalCopyFolder(String path) {
		optionsStep.setLocalCopyFolder(path);
	}

	@Override
	public void setSameAsSource() {
		optionsStep.setTargetFolderTyp(TargetFolderType.sameAsSourceFolder);
		stateChanged(null);
	}

	@Override
	public File getLastFolder() {
		String folder = optionsStep.getTargetFolder();
		return folder != null && !folder.isEmpty() ? new File(folder) : null;
	}

	@Override
	public File getLastLocalCopyFolder() {
		String folder = optionsStep.getLocalCopyFolder();
		return folder != null && !folder.isEmpty() ? new File(folder) : null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		removeAll();
		initGUI();
		revalidate();
	}
}
