package de.dalrefen.ecard.client.sign.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.SelectTargetFolderHandler;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.GridBagPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.sign.control.step.SelectTargetDir;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * View of the target folder of the sign process: next to the source files, or one chosen folder.
 */
public class SelectTargetDirView extends JPanel implements StepChangedListener, SelectTargetFolderHandler,
		PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private final transient SelectTargetDir selectTargetDirStep;

	private JRadioButton sameAsSourceButton;
	private JRadioButton oneSpecialButton;
	private JTextField folderField;

	public SelectTargetDirView(SelectTargetDir step) {
		this.selectTargetDirStep = step;
		initGUI();
		selectTargetDirStep.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		add(new DescriptionPanel("step." + selectTargetDirStep.getStepName().getName()), BorderLayout.NORTH);

		final Document documentInstance = Document.getInstance();
		GridBagPanel panel = new GridBagPanel(new double[] {0.0, 1.0, 0.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("view.targetfolder.title"));

		sameAsSourceButton = new JRadioButton();
		sameAsSourceButton.setAction(documentInstance.getActionFactory()
				.createSelectTargetFolderSameAsSource(this, "action.targetfolder.sameassource"));
		oneSpecialButton = new JRadioButton(Messages.getString("view.targetfolder.onespecial"));
		oneSpecialButton.addActionListener(e -> {
			String folder = selectTargetDirStep.getTargetFolder();
			if (folder != null && !folder.trim().isEmpty()) {
				setTargetFolder(folder);
			}
		});
		ButtonGroup group = new ButtonGroup();
		group.add(sameAsSourceButton);
		group.add(oneSpecialButton);

		folderField = new JTextField(30);
		folderField.setEditable(false);
		IconButton chooseButton = new IconButton();
		chooseButton.setAction(documentInstance.getActionFactory().createSelectTargetFolder(this, "action.selecttargetfolder"));

		Insets insets = new Insets(4, 10, 4, 5);
		panel.addComponent(panel, sameAsSourceButton, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, oneSpecialButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, folderField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		panel.addComponent(panel, chooseButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

		JPanel content = new JPanel(new BorderLayout());
		JComponentUtils.setLookByLicence(panel,
				documentInstance.getProductFunctions().getLicence(selectTargetDirStep.getLicenceTypKey() + "/targetfolder"),
				content, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);

		stateChanged(null);
		JComponentUtils.setLookByLicence(this, selectTargetDirStep.getLicenceTyp());
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> stateChanged(e));
			return;
		}
		boolean oneSpecial = TargetFolderType.oneSpecial == selectTargetDirStep.getTargetFolderTyp();
		oneSpecialButton.setSelected(oneSpecial);
		sameAsSourceButton.setSelected(!oneSpecial);
		String folder = selectTargetDirStep.getTargetFolder();
		folderField.setText(folder != null ? folder : "");
	}

	private void changed() {
		selectTargetDirStep.formularChanged(new FormularChangedEvent(null));
	}

	/**
	 * A chosen folder becomes the target; a cancelled choice (null) changes nothing.
	 */
	@Override
	public void setTargetFolder(String path) {
		if (path == null) {
			stateChanged(null);
			return;
		}
		selectTargetDirStep.setTargetFolder(path);
		selectTargetDirStep.setTargetFolderTyp(TargetFolderType.oneSpecial);
		changed();
	}

	@Override
	public void setLocalCopyFolder(String path) {
		if (path != null) {
			selectTargetDirStep.setLocalCopyFolder(path);
			changed();
		}
	}

	@Override
	public void setSameAsSource() {
		selectTargetDirStep.setTargetFolderTyp(TargetFolderType.sameAsSourceFolder);
		changed();
	}

	@Override
	public File getLastFolder() {
		String folder = selectTargetDirStep.getTargetFolder();
		return folder != null && !folder.trim().isEmpty() ? new File(folder) : null;
	}

	@Override
	public File getLastLocalCopyFolder() {
		String folder = selectTargetDirStep.getLocalCopyFolder();
		return folder != null && !folder.trim().isEmpty() ? new File(folder) : null;
	}

	@Override
	public void setActive(boolean active) {
		if (active) {
			stateChanged(null);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		removeAll();
		initGUI();
		revalidate();
	}
}
