package de.dalrefen.ecard.client.gui.step;

import de.dalrefen.ecard.client.action.SelectTargetFolderHandler;
import de.dalrefen.ecard.client.control.step.AbstractSelectTargetDir;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

/**
 * Target folder choice of a step: next to the source files or into one chosen folder (radio
 * buttons, folder field, choose button), kept in step with the step and rebuilt on a locale
 * change. The subclass lays out the content.
 */
public abstract class AbstractSelectTargetDirView extends JPanel implements StepChangedListener,
		SelectTargetFolderHandler, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	protected final transient AbstractSelectTargetDir step;

	protected JRadioButton sameAsSourceButton;

	protected JRadioButton oneSpecialButton;

	protected JTextField folderField;

	protected AbstractSelectTargetDirView(AbstractSelectTargetDir step) {
		this.step = step;
	}

	/**
	 * Builds the view and registers it; the subclass calls this at the end of its constructor, once
	 * its own fields are set.
	 */
	protected final void init() {
		initGUI();
		// Registered here and not in initGUI, so a rebuild does not register them again.
		step.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	/** The content below the description. */
	protected abstract JComponent createContent();

	private void initGUI() {
		setLayout(new BorderLayout());
		add(new DescriptionPanel("step." + step.getStepName()), BorderLayout.NORTH);
		add(createContent(), BorderLayout.CENTER);
		stateChanged(null);
		JComponentUtils.setLookByLicence(this, getViewLicence());
	}

	/** The licence the whole view takes its look from (null: none). */
	protected LicenceTyp getViewLicence() {
		return step.getLicenceTyp();
	}

	protected LicenceTyp licence(String suffix) {
		return Document.getInstance().getProductFunctions().getLicence(step.getLicenceTypKey() + suffix);
	}

	/**
	 * Groups the two buttons and makes the folder field and the choose button.
	 *
	 * @return the choose button
	 */
	protected IconButton createFolderChoice(JRadioButton sameAsSource, JRadioButton oneSpecial, String chooseKey) {
		sameAsSourceButton = sameAsSource;
		oneSpecialButton = oneSpecial;
		ButtonGroup group = new ButtonGroup();
		group.add(sameAsSource);
		group.add(oneSpecial);
		folderField = new JTextField(30);
		folderField.setEditable(false);
		IconButton chooseButton = new IconButton();
		chooseButton.setAction(Document.getInstance().getActionFactory().createSelectTargetFolder(this, chooseKey));
		return chooseButton;
	}

	/** The radio buttons set the folder type on the step at once. */
	protected void chooseTypeByButtons() {
		sameAsSourceButton.addActionListener(e -> setSameAsSource());
		oneSpecialButton.addActionListener(e -> {
			step.setTargetFolderTyp(TargetFolderType.oneSpecial);
			stateChanged(null);
		});
	}

	/** After a change of the step: shows it again. */
	protected void changed() {
		stateChanged(null);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		boolean oneSpecial = step.getTargetFolderTyp() == TargetFolderType.oneSpecial;
		oneSpecialButton.setSelected(oneSpecial);
		sameAsSourceButton.setSelected(!oneSpecial);
		String folder = step.getTargetFolder();
		folderField.setText(folder != null ? folder : "");
	}

	@Override
	public void setActive(boolean active) {
		if (active) {
			stateChanged(null);
		}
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
		step.setTargetFolder(path);
		step.setTargetFolderTyp(TargetFolderType.oneSpecial);
		changed();
	}

	@Override
	public void setLocalCopyFolder(String path) {
		if (path != null) {
			step.setLocalCopyFolder(path);
			changed();
		}
	}

	@Override
	public void setSameAsSource() {
		step.setTargetFolderTyp(TargetFolderType.sameAsSourceFolder);
		changed();
	}

	@Override
	public File getLastFolder() {
		return toFolder(step.getTargetFolder());
	}

	@Override
	public File getLastLocalCopyFolder() {
		return toFolder(step.getLocalCopyFolder());
	}

	private static File toFolder(String folder) {
		return folder != null && !folder.trim().isEmpty() ? new File(folder) : null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		removeAll();
		initGUI();
		revalidate();
	}
}
