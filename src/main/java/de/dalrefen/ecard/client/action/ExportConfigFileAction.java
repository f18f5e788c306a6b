/*
 * Writes the current settings to an XML file the user picks, and asks before overwriting.
 * chooseConfigFile is shared with the import action; exportTo first pulls the process settings
 * into Config and then stores it.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.GUIUtils;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Writes the current settings, including those of the processes, to a file the user picks.
 */
public class ExportConfigFileAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.exportconfig";

	ExportConfigFileAction(final Component parent) {
		super(ACTION_NAME_KEY, parent);
		setKeyAndIcon(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Only the name of the config file is proposed, without its folder, so the chooser opens
		// in its own start folder.
		File file = chooseConfigFile(parent, actionKeyName, new File(Config.getInstance().getConfigFile().getName()));
		if (file == null) {
			return;
		}
		// Appends ".xml" when missing: "settings" becomes "settings.xml", while "a.XML" is kept as
		// it is, since the check is on the lower-cased name.
		if (!file.getName().toLowerCase().endsWith(".xml")) {
			file = new File(file.getParentFile(), file.getName() + ".xml");
		}
		// An existing file is only replaced after a Yes; No or closing the dialog stops the
		// export.
		if (file.exists() && JOptionPane.showConfirmDialog(parent,
				MessageFormat.format(Messages.getString("dialog.exportconfig.overwrite.message"), file),
				Messages.getString(actionKeyName + ".dialog.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		exportTo(file);
	}

	/**
	 * Lets the user pick an XML config file (null if cancelled), with the texts of the action's keys.
	 */
	static File chooseConfigFile(final Component parent, final String actionKeyName, final File selectedFile) {
		final JFileChooser chooser = new JFileChooser();
		chooser.setPreferredSize(GUIUtils.createChooserDimension(parent));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileNameExtensionFilter("*.xml", "xml"));
		chooser.setDialogTitle(Messages.getString(actionKeyName + ".dialog.title"));
		chooser.setSelectedFile(selectedFile);
		// Returns null when the dialog is cancelled or closed; the title and button texts come
		// from actionKeyName + ".dialog.title" and ".dialog.button".
		return chooser.showDialog(parent, Messages.getString(actionKeyName + ".dialog.button")) == JFileChooser.APPROVE_OPTION
				? chooser.getSelectedFile() : null;
	}

	/**
	 * Writes the settings to the file; a failure is reported to the user.
	 */
	public boolean exportTo(final File file) {
		final Config config = Config.getInstance();
		// Without this step the file would hold the process settings from the last load, not the
		// ones in use.
		config.setProcessProperties(Document.getInstance().getProcessFactory().getProperties());
		try {
			config.store(file, false);
			return true;
		} catch (IOException ex) {
			LOG.error(ex, ex);
			Document.getInstance().showMessageDialogText(parent,
					MessageFormat.format(Messages.getString("dialog.exportconfig.failure.message"), file));
			return false;
		}
	}
}
