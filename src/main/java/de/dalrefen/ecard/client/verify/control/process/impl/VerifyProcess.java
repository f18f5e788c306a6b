/*
 * Defines the verify process: the steps SelectFiles, Options and Verify in that order, a
 * VerifyConfig saved and loaded along with the process properties, one server configuration panel
 * and default licence types. The config and the panel list are both created on first use and
 * reused after that.
 */
package de.dalrefen.ecard.client.verify.control.process.impl;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.step.StepI;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.dialog.config.components.ResetConfigPanel;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.ecard.client.verify.control.step.Options;
import de.dalrefen.ecard.client.verify.control.step.SelectFiles;
import de.dalrefen.ecard.client.verify.control.step.Verify;
import de.dalrefen.ecard.client.verify.gui.dialog.config.components.CertificateValidationServerConfig;
import de.dalrefen.ecard.client.verify.gui.dialog.config.components.VerifyResetPanel;
import de.dalrefen.ecard.client.verify.model.formular.process.impl.VerifyFormular;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class VerifyProcess extends de.dalrefen.ecard.client.control.process.impl.Process {

	public static final ProcessName PROCESS_NAME = new ProcessName("verify", 1);

	private VerifyConfig verifyConfig;

	private List<ProcessConfigComponent> processConfigComponent = null;

	/**
	 * getConfig runs before the steps are added, so a VerifyConfig exists before any step can ask
	 * the parent for it.
	 */
	public VerifyProcess() {
		super(null);
		getConfig();
		addStep(new SelectFiles());
		addStep(new Options());
		addStep(new Verify());
	}

	/**
	 * The licence keys here match those set in getDefaultLicenceTypes, since the process name is
	 * "verify": "process/verify/options" and its "/onlineverify" and "/protocoltype" children.
	 */
	private void addConfigComponents() {
		processConfigComponent = new ArrayList<>();

		final String licenceTypKey = "process/verify/options";

		Document documentInstance = Document.getInstance();

		CertificateValidationServerConfig verifyServerPanel = new CertificateValidationServerConfig(this, 
				documentInstance.getProductFunctions().getLicence(licenceTypKey), 
				documentInstance.getProductFunctions().getLicence(licenceTypKey + "/onlineverify"),
				documentInstance.getProductFunctions().getLicence(licenceTypKey + "/protocoltype"));
		
		processConfigComponent.add(verifyServerPanel);
	}

	@Override
	public ProcessName getProcessName() {
		return PROCESS_NAME;
	}


	@Override
	protected boolean couldHideAfterProcess() {
		return false;
	}

	@Override
	public boolean canOpenProcessFile() {
		return true;
	}

	@Override
	public boolean canOpenResultFile() {
		return true;
	}

	@Override
	public ProcessFormular createNewFormular() {
		return new VerifyFormular();
	}

	/**
	 * Only a VerifyFormular is copied; any other type or null yields a fresh default formular.
	 */
	@Override
	public ProcessFormular createNewFormular(ProcessFormular formular) {
		if (formular instanceof VerifyFormular) {
			return new VerifyFormular((VerifyFormular) formular);
		}
		return new VerifyFormular();
	}

	/**
	 * The panel list is built once and the same list is returned on later calls.
	 */
	@Override
	public List<ProcessConfigComponent> getConfigComponents() {
		if(processConfigComponent == null) {
			addConfigComponents();
		}
		return processConfigComponent;
	}

	@Override
	public ResetConfigPanel getResetConfigPanel() {
		return new VerifyResetPanel(getProcessName(), false);
	}

	
	@Override
	public VerifyConfig getConfig() {
		if(verifyConfig == null) {
			verifyConfig = new VerifyConfig();
		}
		return verifyConfig;
	}

	/**
	 * The base properties are filled first, and the verify config then stores its own values into
	 * the same object.
	 */
	@Override
	public XMLProperties getProperties() {
		XMLProperties properties = super.getProperties();
		getConfig().store(properties);
		return properties;
	}


	/**
	 * The config loads after the base class, from the same properties object that getProperties
	 * filled.
	 */
	@Override
	public void setProperties(XMLProperties properties) {
		super.setProperties(properties);
		getConfig().load(properties);
	}

	
	@Override
	public void addProcessRessourceBundle() {
		String bundleName = "de.dalrefen.ecard.client.verify.verify";
		ResourceBundle res = ResourceBundle.getBundle(bundleName);
		Messages.addResourceBundle(bundleName, res);
	}

	@Override
	public boolean canRunProcess() {
		return true;
	}
	
	/**
	 * Step defaults are added first, so process entries put afterwards win on any duplicate key.
	 * The process key "process/verify" itself is disabled, while the options, online verification
	 * and each protocol type are enabled.
	 */
	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<String, LicenceTyp>();
		
		for (StepI step : getSteps()) {
			processLicenceTypes.putAll(step.getDefaultLicenceTypes());
		}
		
		processLicenceTypes.put("process/" + getProcessName().getName(), LicenceTyp.disable);
		
		final String licenceTypKey = "process/" + getProcessName().getName() +"/options";
		processLicenceTypes.put(licenceTypKey, LicenceTyp.enable);
	
		processLicenceTypes.put(licenceTypKey + "/onlineverify", LicenceTyp.enable);
		processLicenceTypes.put(licenceTypKey + "/protocoltype", LicenceTyp.enable);
		processLicenceTypes.put(licenceTypKey + "/protocoltype/html", LicenceTyp.enable);
		processLicenceTypes.put(licenceTypKey + "/protocoltype/pdf", LicenceTyp.enable);
		processLicenceTypes.put(licenceTypKey + "/protocoltype/xml", LicenceTyp.enable);
		
		return processLicenceTypes;
	}

	@Override
	public boolean canShowPopUpMenu() {
		return false;
	}

	/**
	 * Returns null, in line with canShowPopUpMenu returning false.
	 */
	@Override
	public JPopupMenu getPopUpMenu(JTable table, File file) {
		return null;
	}

}
