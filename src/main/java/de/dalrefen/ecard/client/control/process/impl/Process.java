package de.dalrefen.ecard.client.control.process.impl;

import de.dalrefen.ecard.client.control.process.ProcessConfigI;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.dialog.config.components.ResetConfigPanel;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkInstanceHandler;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.SubsequentProcessFactory;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the processes: holds the steps in the order they were added, the form handed to them,
 * the settings of the steps and the subsequent process chosen for the process.
 */
public abstract class Process implements ProcessI {

	private static final Logger LOG = LogManager.getLogger(Process.class);

	private static final String SUBSEQUENT_PROCESS_UID = "subsequent_process_uid";

	private static final String APPLICATION_NODE = "application";

	protected ProcessFormular form;

	private final List<Step> steps = new ArrayList<>();

	private final XMLProperties applicationProperties = new XMLProperties();

	private String subsequentProcessUID = SubsequentProcessFactory.getNONEProcessUID();

	/**
	 * @param processFormular the form to begin with, or null to have one made on the first start
	 */
	protected Process(ProcessFormular processFormular) {
		this.form = processFormular;
	}

	protected void addStep(Step step) {
		step.setParent(this);
		steps.add(step);
	}

	@Override
	public List<Step> getSteps() {
		return Collections.unmodifiableList(steps);
	}

	@Override
	public ProcessFormular getProcessFormular() {
		return form;
	}

	/**
	 * Keeps the form and hands it to every step that takes it.
	 */
	@Override
	public boolean startProcess(ProcessFormular processFormular) {
		if (processFormular == null) {
			return false;
		}
		form = processFormular;
		if (!(processFormular instanceof StepFormular)) {
			return false;
		}
		for (Step step : steps) {
			if (!step.setProcessFormular((StepFormular) processFormular)) {
				LOG.debug("step {} does not take the form of {}", step.getStepName(), getProcessName());
			}
		}
		return true;
	}

	@Override
	public void stopProcess() {
		for (Step step : steps) {
			step.cancelState();
		}
	}

	/**
	 * Sets the framework state after a run. A finished process that may hide the window does so
	 * when the request asked for it (ProcessPolicy.hideAfterProcess).
	 */
	@Override
	public void isFinished(boolean finished) {
		Document document = Document.getInstance();
		document.setCurrentFrameworkState(finished ? FrameworkState.finished : FrameworkState.working);
		FrameworkInstanceHandler handler = document.getSingleInstanceHandler();
		if (finished && couldHideAfterProcess() && ProcessPolicy.hideAfterProcess.equals(document.getProcessPolicy())
				&& handler != null) {
			handler.hide();
		}
	}

	@Override
	public XMLProperties getProperties() {
		XMLProperties properties = new XMLProperties(true);
		for (Step step : steps) {
			properties.addAll(step.getStepName().getName(), step.getDefaults());
		}
		properties.addAll(APPLICATION_NODE, applicationProperties);
		if (subsequentProcessUID != null) {
			properties.setProperty(SUBSEQUENT_PROCESS_UID, subsequentProcessUID);
		}
		return properties;
	}

	@Override
	public void setProperties(XMLProperties properties) {
		if (properties == null) {
			return;
		}
		for (Step step : steps) {
			step.setDefaults(properties.getPropertiesForNode(step.getStepName().getName()));
		}
		applicationProperties.clear();
		applicationProperties.putAll(properties.getPropertiesForNode(APPLICATION_NODE));
		String uid = properties.getProperty(SUBSEQUENT_PROCESS_UID);
		if (uid != null) {
			subsequentProcessUID = uid;
		}
	}

	/**
	 * @return the settings all steps of the process share (e.g. the last folder)
	 */
	public Properties getApplicationProperties() {
		return applicationProperties;
	}

	@Override
	public String getSubsequentProcessUID() {
		return subsequentProcessUID;
	}

	@Override
	public void setSubsequentProcessUID(String uid) {
		this.subsequentProcessUID = uid;
	}

	/**
	 * @return the defaults of all steps and "process/&lt;name&gt;" as enable
	 */
	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		HashMap<String, LicenceTyp> licenceTypes = new HashMap<>();
		for (Step step : steps) {
			licenceTypes.putAll(step.getDefaultLicenceTypes());
		}
		licenceTypes.put("process/" + getProcessName().getName(), LicenceTyp.enable);
		return licenceTypes;
	}

	@Override
	public String toString() {
		return getProcessName().toString();
	}

	@Override
	public abstract ProcessName getProcessName();

	/**
	 * @return true if the window may be hidden once a run of this process has finished
	 */
	protected abstract boolean couldHideAfterProcess();

	@Override
	public abstract ProcessFormular createNewFormular();

	@Override
	public abstract ProcessFormular createNewFormular(ProcessFormular processFormular);

	/**
	 * @return the pages of the process in the settings dialog
	 */
	public abstract List<ProcessConfigComponent> getConfigComponents();

	/**
	 * @return the panel that resets the settings of the process
	 */
	public abstract ResetConfigPanel getResetConfigPanel();

	@Override
	public abstract ProcessConfigI getConfig();

	@Override
	public abstract JPopupMenu getPopUpMenu(JTable table, File file);
}
