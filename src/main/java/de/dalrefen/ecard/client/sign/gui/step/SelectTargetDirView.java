/*
 * Fills the target folder part of the sign process view, while layout, handlers and step state
 * come from AbstractSelectTargetDirView. createContent places the two radio buttons, the folder
 * field and the choose button in a three-column grid where only the middle column stretches.
 * stateChanged is moved onto the event dispatch thread before the base class handles it, and
 * changed passes each edit on to the step as a form change.
 */
package de.dalrefen.ecard.client.sign.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.step.AbstractSelectTargetDirView;
import de.dalrefen.ecard.client.gui.view.component.GridBagPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.sign.control.step.SelectTargetDir;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * View of the target folder of the sign process: next to the source files, or one chosen folder.
 */
public class SelectTargetDirView extends AbstractSelectTargetDirView {

	private static final long serialVersionUID = 1L;

	public SelectTargetDirView(SelectTargetDir step) {
		super(step);
		init();
	}

	@Override
	protected JComponent createContent() {
		// Column weights 0, 1, 0: only the folder field column grows with the panel.
		GridBagPanel panel = new GridBagPanel(new double[] {0.0, 1.0, 0.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("view.targetfolder.title"));

		JRadioButton sameAsSource = new JRadioButton();
		sameAsSource.setAction(Document.getInstance().getActionFactory()
				.createSelectTargetFolderSameAsSource(this, "action.targetfolder.sameassource"));
		JRadioButton oneSpecial = new JRadioButton(Messages.getString("view.targetfolder.onespecial"));
		oneSpecial.addActionListener(e -> {
			String folder = step.getTargetFolder();
			// Choosing one folder reuses the folder stored in the step; a null or blank one leaves
			// the field as it is.
			if (folder != null && !folder.trim().isEmpty()) {
				setTargetFolder(folder);
			}
		});
		IconButton chooseButton = createFolderChoice(sameAsSource, oneSpecial, "action.selecttargetfolder");

		Insets insets = new Insets(4, 10, 4, 5);
		// The first radio button spans all three columns of row 0.
		panel.addComponent(panel, sameAsSourceButton, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, oneSpecialButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, folderField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		panel.addComponent(panel, chooseButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

		JPanel content = new JPanel(new BorderLayout());
		JComponentUtils.setLookByLicence(panel, licence("/targetfolder"), content, BorderLayout.NORTH);
		return content;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Calls from other threads are posted to the event dispatch thread and handled there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> stateChanged(e));
			return;
		}
		super.stateChanged(e);
	}

	/** The step tells its listeners, this view among them. */
	@Override
	protected void changed() {
		step.formularChanged(new FormularChangedEvent(null));
	}
}
