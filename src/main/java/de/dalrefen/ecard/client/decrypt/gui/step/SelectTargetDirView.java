/*
 * Builds the target folder step panel. Two radio buttons choose between writing next to the source
 * and writing into one chosen folder; that folder has its own field and choose button. Below them
 * sits one check box for a ZIP option. The public constructor binds the box to the decrypt step's
 * unpack setting, while the protected one lets another step pass its own text key and
 * getter/setter pair. A click writes the choice through the setter, and each state change of the
 * step reads it back through the getter.
 */
package de.dalrefen.ecard.client.decrypt.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.step.AbstractSelectTargetDir;
import de.dalrefen.ecard.client.decrypt.control.step.SelectTargetDir;
import de.dalrefen.ecard.client.gui.step.AbstractSelectTargetDirView;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;

/**
 * Target folder view: next to the source or into one chosen folder, plus one check box for the
 * ZIP option of the process (unpack after decrypting here, zip before encrypting for encrypt).
 */
public class SelectTargetDirView extends AbstractSelectTargetDirView {

	private static final long serialVersionUID = 1L;

	private final String zipKey;

	/**
	 * Transient, like the setter, so neither lambda is written when the Serializable panel is
	 * serialized.
	 */
	private final transient BooleanSupplier zipChoice;

	private final transient Consumer<Boolean> zipSetter;

	private JCheckBox zipBox;

	public SelectTargetDirView(SelectTargetDir step) {
		// "unzip" selects the text key view.step.selecttargetfolder.unzip and the licence suffix
		// "/unzip". The one method reference fits both parameters because the step has an
		// extractZipAfterDecrypt with no argument returning a boolean and one taking a Boolean.
		this(step, "unzip", step::extractZipAfterDecrypt, step::extractZipAfterDecrypt);
	}

	/**
	 * @param zipKey texts under "view.step.selecttargetfolder.&lt;zipKey&gt;", licence under the step's
	 *            key + "/&lt;zipKey&gt;"
	 */
	protected SelectTargetDirView(AbstractSelectTargetDir step, String zipKey, BooleanSupplier zipChoice,
			Consumer<Boolean> zipSetter) {
		super(step);
		this.zipKey = zipKey;
		this.zipChoice = zipChoice;
		this.zipSetter = zipSetter;
		init();
	}

	@Override
	protected JComponent createContent() {
		JPanel content = new JPanel(new GridBagLayout());
		Insets insets = new Insets(5, 5, 5, 5);
		IconButton chooseButton = createFolderChoice(
				new JRadioButton(Messages.getString("view.step.selecttargetfolder.sameassource")),
				new JRadioButton(Messages.getString("view.step.selecttargetfolder.onespecial")),
				"action.selecttargetfolder");
		chooseTypeByButtons();

		JPanel folderPanel = new JPanel(new GridBagLayout());
		folderPanel.add(sameAsSourceButton, new GridBagConstraints(0, 0, 2, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
		folderPanel.add(oneSpecialButton, new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
		// The left inset of 25 indents the folder field under the "one special" radio button. Only
		// this field stretches, while the choose button in column 1 keeps its size (weightx 0).
		folderPanel.add(folderField, new GridBagConstraints(0, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 5), 0, 0));
		folderPanel.add(chooseButton, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, insets, 0, 0));
		// The folder group goes into row 0 of content through setLookByLicence with the licence
		// suffix "/targetfolder", not by a direct add.
		JComponentUtils.setLookByLicence(folderPanel, licence("/targetfolder"), content, new GridBagConstraints(0,
				0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

		zipBox = new JCheckBox(Messages.getString("view.step.selecttargetfolder." + zipKey));
		// Reads isSelected at click time; this listener is the only path from the box to the
		// model.
		zipBox.addActionListener(e -> zipSetter.accept(zipBox.isSelected()));
		// Row 1 gets weighty 1.0, so it takes the spare height and, with the NORTHWEST anchor,
		// both rows stay at the top.
		JComponentUtils.setLookByLicence(zipBox, licence("/" + zipKey), content, new GridBagConstraints(0, 1, 1, 1,
				1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
		return content;
	}

	/** This view keeps its look whatever the licence of the step. */
	@Override
	protected LicenceTyp getViewLicence() {
		return null;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		super.stateChanged(e);
		// This relies on createContent having run, since zipBox is set there. setSelected fires no
		// action event, so syncing the box from the model does not call zipSetter back.
		zipBox.setSelected(zipChoice.getAsBoolean());
	}
}
