/*
 * Loads settings from an XML file the user picks. importFile checks the file with
 * Config.checkConfigFile, loads it from a second stream, gives the process settings to the process
 * factory and stores the result as the default config. It then tells listeners, the font size and
 * the locale about the change.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.gui.GUIUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * Loads settings from a config file the user picks. A file without the needed nodes is refused.
 */
public class ImportConfigFileAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.importconfig";

	ImportConfigFileAction(final Component parent) {
		super(ACTION_NAME_KEY, parent);
		setKeyAndIcon(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final File file = ExportConfigFileAction.chooseConfigFile(parent, actionKeyName, null);
		if (file != null) {
			importFile(file);
		}
	}

	/**
	 * Checks the file and takes its settings into the Config and the processes.
	 */
	public boolean importFile(final File file) {
		final Document document = Document.getInstance();
		final Config config = Config.getInstance();
		try {
			boolean valid;
			try (InputStream in = new FileInputStream(file)) {
				// An empty file is refused without calling checkConfigFile, because the length
				// test comes first.
				valid = file.length() > 0 && config.checkConfigFile(in);
			}
			if (!valid) {
				document.showMessageDialogText(parent,
						MessageFormat.format(Messages.getString("dialog.importconfig.invalid.message"), file));
				return false;
			}
			// The check has used up the first stream, so the file is opened again for loading.
			try (InputStream in = new FileInputStream(file)) {
				config.load(in);
			}
		} catch (Exception ex) {
			LOG.error(ex, ex);
			document.showMessageDialogText(parent,
					MessageFormat.format(Messages.getString("dialog.importconfig.invalid.message"), file));
			return false;
		}
		final ProcessFactory processFactory = document.getProcessFactory();
		processFactory.setProperties(config.getProcessProperties());
		// Config takes the properties back from the factory, so the stored default holds the
		// settings as the processes took them.
		config.setProcessProperties(processFactory.getProperties());
		config.storeDefault(false);
		config.fireConfigChangedEvent();
		GUIUtils.updateFontSizeFromConfig();
		LocaleChanger.getInstance().setLocale(config.getLocale(), true);
		return true;
	}

}
