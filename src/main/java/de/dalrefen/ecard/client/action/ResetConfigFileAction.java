/*
 * Sets all settings back to their defaults after the user says Yes. resetConfig empties Config,
 * loads an empty XML file into it, resets each process in the factory and stores the result as the
 * default config, then updates the font size and the locale.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.gui.GUIUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Puts all settings back to their defaults, after asking the user.
 */
public class ResetConfigFileAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.resetconfig";

	ResetConfigFileAction(final Component parent) {
		super(ACTION_NAME_KEY, parent);
		setKeyAndIcon(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (JOptionPane.showConfirmDialog(parent, Messages.getString("dialog.resetconfig.message"),
				Messages.getString("dialog.resetconfig.title"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		resetConfig();
	}

	/**
	 * Loads an empty config (which gives the defaults), empties the process settings, resets every
	 * process and stores the result.
	 */
	public void resetConfig() {
		final Document document = Document.getInstance();
		final Config config = Config.getInstance();
		config.removeAllSuppressedElement();
		// The locale is set to German here; the later load may change it again.
		config.setLocale(Locale.GERMAN);
		config.setProcessProperties(new XMLProperties(true));
		File empty = null;
		try {
			// An empty XMLProperties is written to a temporary file, since Config can only load
			// from a stream; loading it gives Config its defaults.
			empty = File.createTempFile("config", ".xml");
			new XMLProperties(true).storeToXML(empty);
			try (InputStream in = new FileInputStream(empty)) {
				config.load(in);
			}
		} catch (Exception ex) {
			// A failure is only logged; the processes are still reset and the config is still
			// stored.
			LOG.error(ex, ex);
		} finally {
			// If the file cannot be deleted now, it is deleted when the JVM ends.
			if (empty != null && !empty.delete()) {
				empty.deleteOnExit();
			}
		}
		final ProcessFactory processFactory = document.getProcessFactory();
		processFactory.setProperties(config.getProcessProperties());
		// Loops over a copy of the factory's process list.
		final List<ProcessI> processes = new ArrayList<>(processFactory.getProcesses());
		for (final ProcessI process : processes) {
			// Each process is reset with its own reset-settings action, without going through that
			// action's handler.
			new AbstractResetSettingsAction(parent, process.getProcessName(), true).reset();
		}
		// Config takes back the reset process settings before they are stored.
		config.setProcessProperties(processFactory.getProperties());
		config.storeDefault(true);
		GUIUtils.updateFontSizeFromConfig();
		LocaleChanger.getInstance().setLocale(config.getLocale(), true);
	}
}
