/*
 * Sets up the decrypt process. The constructor creates its config and registers four steps in a
 * fixed order: file selection, key selection, target directory and decryption. Settings pass
 * through XMLProperties. getProperties lets the base class fill them and then adds the
 * DecryptConfig value, and setProperties reads them back in the same order. The config object and
 * the config panel list are built on first request and reused afterwards. startProcess accepts
 * only DecryptProcessFormular forms, and the capability methods allow opening result files but not
 * process files or popup menus.
 */
package de.dalrefen.ecard.client.decrypt.control.process.impl;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.decrypt.control.step.Decrypt;
import de.dalrefen.ecard.client.decrypt.control.step.SelectFiles;
import de.dalrefen.ecard.client.decrypt.control.step.SelectKeys;
import de.dalrefen.ecard.client.decrypt.control.step.SelectTargetDir;
import de.dalrefen.ecard.client.decrypt.gui.dialog.config.components.DecryptConfigPanel;
import de.dalrefen.ecard.client.decrypt.gui.dialog.config.components.DecryptResetPanel;
import de.dalrefen.ecard.client.decrypt.model.formular.process.DecryptProcessFormular;
import de.dalrefen.ecard.client.decrypt.model.formular.process.impl.DecryptFormular;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.dialog.config.components.ResetConfigPanel;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class DecryptProcess extends de.dalrefen.ecard.client.control.process.impl.Process {

	public static final ProcessName PROCESS_NAME = new ProcessName("decrypt", 3);

	private DecryptConfig decryptConfig;

	private List<ProcessConfigComponent> processConfigComponent = null;

	public DecryptProcess() {
		super(null);
		// Creates the DecryptConfig up front, so every later getConfig call returns this same
		// instance.
		getConfig();
		addStep(new SelectFiles());
		addStep(new SelectKeys());
		addStep(new SelectTargetDir());
		addStep(new Decrypt());
	}

	private void addConfigComponents() {
		processConfigComponent = new ArrayList<ProcessConfigComponent>();
		// The panel gets this process as its owner and LicenceTyp.enable as its licence state.
		DecryptConfigPanel decryptConfigPanel = new DecryptConfigPanel(this, LicenceTyp.enable);
		processConfigComponent.add(decryptConfigPanel);
	}

	@Override
	public ProcessName getProcessName() {
		return PROCESS_NAME;
	}

	@Override
	public boolean startProcess(ProcessFormular processFormular) {
		// The base class always sees the form first, even one of the wrong type. Only a
		// DecryptProcessFormular is then kept in form and reported as accepted.
		super.startProcess(processFormular);
		if (processFormular instanceof DecryptProcessFormular) {
			form = processFormular;
			return true;
		}
		return false;
	}

	@Override
	protected boolean couldHideAfterProcess() {
		return true;
	}

	@Override
	public boolean canOpenProcessFile() {
		return false;
	}

	@Override
	public boolean canOpenResultFile() {
		return true;
	}

	@Override
	public ProcessFormular createNewFormular() {
		return new DecryptFormular();
	}

	@Override
	public ProcessFormular createNewFormular(ProcessFormular processFormular) {
		// Copies the given form when it is a DecryptFormular, otherwise starts an empty one.
		if (processFormular instanceof DecryptFormular) {
			return new DecryptFormular((DecryptFormular) processFormular);
		} else {
			return new DecryptFormular();
		}
	}

	@Override
	public List<ProcessConfigComponent> getConfigComponents() {
		// Built on the first call and cached, so later calls return the same list holding the same
		// DecryptConfigPanel.
		if (processConfigComponent == null) {
			addConfigComponents();
		}
		return processConfigComponent;
	}

	@Override
	public ResetConfigPanel getResetConfigPanel() {
		return new DecryptResetPanel(getProcessName(), false);
	}

	@Override
	public DecryptConfig getConfig() {
		if (decryptConfig == null) {
			decryptConfig = new DecryptConfig();
		}
		return decryptConfig;
	}

	@Override
	public XMLProperties getProperties() {
		// The base class fills the properties first, then deleteSource is written into the same
		// object, so the result carries both.
		XMLProperties properties = super.getProperties();
		getConfig().store(properties);
		return properties;
	}

	@Override
	public void setProperties(XMLProperties properties) {
		// The base class reads the properties before the config does. load returns false and
		// leaves the flag unchanged when properties is null.
		super.setProperties(properties);
		getConfig().load(properties);
	}

	@Override
	public void addProcessRessourceBundle() {
		// Loads this bundle for the default locale and registers it with Messages under its own
		// name. ResourceBundle.getBundle throws MissingResourceException if it cannot be found.
		String bundleName = "de.dalrefen.ecard.client.decrypt.decrypt";
		ResourceBundle res = ResourceBundle.getBundle(bundleName);
		Messages.addResourceBundle(bundleName, res);
	}

	@Override
	public boolean canRunProcess() {
		return true;
	}

	@Override
	public boolean canShowPopUpMenu() {
		return false;
	}

	public JPopupMenu getPopUpMenu(JTable table, File file) {
		return null;
	}

}
