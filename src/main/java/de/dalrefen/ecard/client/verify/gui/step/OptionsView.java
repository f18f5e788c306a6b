/*
 * Lays out the verify options as a titled panel with two choices: a radio button for writing the
 * protocols beside each source file, and a group for one chosen folder with its text field and
 * chooser button. createFolderChoice receives both radio buttons and returns the chooser button,
 * and chooseTypeByButtons follows it directly. The one-folder group is placed through a
 * licence-dependent helper. The result sits at the top of a BorderLayout panel.
 */
package de.dalrefen.ecard.client.verify.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.step.AbstractSelectTargetDirView;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.buttons.AccessibleRadioButton;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.verify.control.step.Options;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * View of the verify options: the protocols are written next to each checked file or into one
 * chosen folder.
 */
public class OptionsView extends AbstractSelectTargetDirView {

	private static final long serialVersionUID = 1L;

	public OptionsView(Options step) {
		super(step);
		init();
	}

	@Override
	protected JComponent createContent() {
		JPanel folderPanel = new JPanel(new GridBagLayout());
		ComponentUtils.setTitledFocusableBorder(folderPanel, Messages.getString("view.step.options.reportfolder.title"));

		IconButton chooseButton = createFolderChoice(
				new AccessibleRadioButton(Messages.getString("view.step.options.reportfolder.sameassource")),
				new AccessibleRadioButton(Messages.getString("view.step.options.reportfolder.onespecial")),
				"action.verify.selectreportfolder");
		// Runs directly after createFolderChoice has been given both radio buttons, before they
		// are placed in any panel.
		chooseTypeByButtons();

		JPanel oneSpecialPanel = new JPanel(new GridBagLayout());
		// The radio button spans both columns of row 0. Row 1 holds the folder field, indented 25
		// pixels under the button and stretched horizontally, with the chooser button at its
		// natural size beside it.
		oneSpecialPanel.add(oneSpecialButton, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oneSpecialPanel.add(folderField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 5), 0, 0));
		oneSpecialPanel.add(chooseButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		Insets insets = new Insets(5, 10, 5, 10);
		folderPanel.add(sameAsSourceButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		// The one-folder group goes to row 1 of folderPanel, below the same-as-source button. It
		// is added through setLookByLicence with the licence for this step's "/targetfolder" key,
		// so that licence decides how the group appears.
		JComponentUtils.setLookByLicence(oneSpecialPanel, licence("/targetfolder"), folderPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
						GridBagConstraints.HORIZONTAL, insets, 0, 0));

		JPanel north = new JPanel(new BorderLayout());
		// NORTH keeps folderPanel at its preferred height at the top instead of stretching it over
		// the whole step area.
		north.add(folderPanel, BorderLayout.NORTH);
		return north;
	}
}
