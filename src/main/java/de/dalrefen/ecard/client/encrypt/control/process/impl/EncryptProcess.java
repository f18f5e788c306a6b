/*
 * Defines the encrypt process. The constructor creates its config and registers four steps in this
 * order: file selection, recipient certificates, target folder and the encryption. startProcess
 * keeps the form only if it is an encrypt form. The config is created lazily once and shared.
 * getProperties writes it into the properties the parent collected, and setProperties loads it
 * after the parent has loaded. The config panel list is built on first request and then cached.
 */
package de.dalrefen.ecard.client.encrypt.control.process.impl;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.encrypt.control.step.Encrypt;
import de.dalrefen.ecard.client.encrypt.control.step.SelectEncryptCertificates;
import de.dalrefen.ecard.client.encrypt.control.step.SelectFiles;
import de.dalrefen.ecard.client.encrypt.control.step.SelectTargetDir;
import de.dalrefen.ecard.client.encrypt.gui.dialog.config.components.EncryptConfigPanel;
import de.dalrefen.ecard.client.encrypt.model.formular.process.EncryptProcessFormular;
import de.dalrefen.ecard.client.encrypt.model.formular.process.impl.EncryptFormular;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.dialog.config.components.ResetConfigPanel;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Encrypt process: files, recipients (certificates or a password), target folder, then the
 * encryption itself.
 */
public class EncryptProcess extends de.dalrefen.ecard.client.control.process.impl.Process {

	public static final ProcessName PROCESS_NAME = new ProcessName("encrypt", 2);

	private EncryptConfig encryptConfig;

	private List<ProcessConfigComponent> processConfigComponent = null;

	public EncryptProcess() {
		super(null);
		// Creates the EncryptConfig before the steps exist. Encrypt.run casts parent.getConfig()
		// to EncryptConfig, so getConfig must keep returning that type.
		getConfig();
		addStep(new SelectFiles());
		addStep(new SelectEncryptCertificates());
		addStep(new SelectTargetDir());
		addStep(new Encrypt());
	}

	@Override
	public ProcessName getProcessName() {
		return PROCESS_NAME;
	}

	@Override
	public boolean startProcess(ProcessFormular processFormular) {
		// The parent sees every form, even one that is then refused with false. The form field is
		// set here only for an encrypt form.
		super.startProcess(processFormular);
		if (processFormular instanceof EncryptProcessFormular) {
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
		return true;
	}

	@Override
	public boolean canOpenResultFile() {
		return false;
	}

	@Override
	public ProcessFormular createNewFormular() {
		return new EncryptFormular();
	}

	@Override
	public ProcessFormular createNewFormular(ProcessFormular processFormular) {
		// Copies only from an EncryptFormular. Any other form, null included, yields a fresh empty
		// form rather than an error.
		if (processFormular instanceof EncryptFormular) {
			return new EncryptFormular((EncryptFormular) processFormular);
		}
		return new EncryptFormular();
	}

	@Override
	public List<ProcessConfigComponent> getConfigComponents() {
		// Built on the first call; every later call returns the same list object.
		if (processConfigComponent == null) {
			processConfigComponent = new ArrayList<>();
			processConfigComponent.add(new EncryptConfigPanel(this, LicenceTyp.enable));
		}
		return processConfigComponent;
	}

	@Override
	public ResetConfigPanel getResetConfigPanel() {
		// A new panel on each call, wired to the reset action for this process name.
		return new ResetConfigPanel("reset.encrypt",
				Document.getInstance().getActionFactory().getResetProcessSettingsAction(getProcessName()), false);
	}

	@Override
	public EncryptConfig getConfig() {
		if (encryptConfig == null) {
			encryptConfig = new EncryptConfig();
		}
		return encryptConfig;
	}

	@Override
	public XMLProperties getProperties() {
		XMLProperties properties = super.getProperties();
		// Stores the encrypt settings after the parent, into the same properties object the parent
		// returned.
		getConfig().store(properties);
		return properties;
	}

	@Override
	public void setProperties(XMLProperties properties) {
		super.setProperties(properties);
		// Loads after the parent has read its share of the same properties.
		getConfig().load(properties);
	}

	@Override
	public void addProcessRessourceBundle() {
		String bundleName = "de.dalrefen.ecard.client.encrypt.encrypt";
		// ResourceBundle.getBundle throws MissingResourceException if the bundle is absent, so the
		// process cannot register its texts without it.
		Messages.addResourceBundle(bundleName, ResourceBundle.getBundle(bundleName));
	}

	@Override
	public boolean canRunProcess() {
		return true;
	}

	@Override
	public boolean canShowPopUpMenu() {
		return false;
	}

	@Override
	public JPopupMenu getPopUpMenu(JTable table, File file) {
		// Null matches canShowPopUpMenu returning false.
		return null;
	}
}
