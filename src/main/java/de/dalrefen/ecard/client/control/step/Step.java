package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.impl.Process;
import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of every step of a process: its name, its process, its view (built on first request),
 * its listeners, its licence key ("process/&lt;process&gt;/&lt;step&gt;") and its settings
 * (stepProperties, kept below "&lt;process&gt;/&lt;step&gt;" in the configuration).
 */
public abstract class Step implements StepI {

	private static final Logger LOG = LogManager.getLogger(Step.class);

	protected Properties stepProperties = new XMLProperties();

	protected StepName stepName;

	protected JComponent viewPanel;

	protected ProcessI parent;

	private final List<StepChangedListener> stateChangeListeners = new CopyOnWriteArrayList<>();

	private final Properties ownApplicationProperties = new Properties();

	private StepFormular stepFormular;

	protected Step(StepName stepName) {
		this.stepName = stepName;
	}

	/**
	 * @return the folder for temporary files of the program (created if missing)
	 */
	public static File getTempFolder() {
		File folder = new File(System.getProperty("java.io.tmpdir"), "boreum");
		if (!folder.isDirectory() && !folder.mkdirs()) {
			LOG.warn("could not create temp folder {}", folder);
		}
		return folder;
	}

	@Override
	public StepName getStepName() {
		return stepName;
	}

	/**
	 * @return the view of the step; it is built on the first request
	 */
	@Override
	public JComponent getJComponent() {
		if (viewPanel == null) {
			setJComponent();
		}
		return viewPanel;
	}

	@Override
	public ProcessI getParent() {
		return parent;
	}

	@Override
	public void setParent(ProcessI parent) {
		this.parent = parent;
	}

	@Override
	public void addStateChangeListener(StepChangedListener l) {
		if (l != null && !stateChangeListeners.contains(l)) {
			stateChangeListeners.add(l);
		}
	}

	@Override
	public void removeStateChangeListener(StepChangedListener l) {
		stateChangeListeners.remove(l);
	}

	/**
	 * Tells the listeners that the step changed.
	 */
	protected void notifyAllStateChangeListener(Object oldValue, Object newValue) {
		LOG.trace("{}: {} -> {}", stepName, oldValue, newValue);
		ChangeEvent event = new ChangeEvent(this);
		for (StepChangedListener listener : stateChangeListeners) {
			listener.stateChanged(event);
		}
	}

	/**
	 * Called when parts of the form changed; the listeners update.
	 */
	public void formularChanged(FormularChangedEvent event) {
		notifyAllStateChangeListener(null, event);
	}

	@Override
	public boolean startState() {
		for (StepChangedListener listener : stateChangeListeners) {
			listener.setActive(true);
		}
		return true;
	}

	@Override
	public boolean cancelState() {
		for (StepChangedListener listener : stateChangeListeners) {
			listener.setActive(false);
		}
		return true;
	}

	@Override
	public void finishState() {
		for (StepChangedListener listener : stateChangeListeners) {
			listener.setActive(false);
		}
	}

	@Override
	public Properties getDefaults() {
		return stepProperties;
	}

	/**
	 * Replaces the settings of the step with the given ones.
	 */
	@Override
	public void setDefaults(XMLProperties defaults) {
		stepProperties.clear();
		if (defaults != null) {
			stepProperties.putAll(defaults);
		}
	}

	public Properties getStepProperties() {
		return stepProperties;
	}

	/**
	 * @return the settings all steps of the process share
	 */
	@Override
	public Properties getApplicationProperties() {
		if (parent instanceof Process) {
			return ((Process) parent).getApplicationProperties();
		}
		return ownApplicationProperties;
	}

	@Override
	public String getApplicationProperty(String key) {
		return getApplicationProperties().getProperty(key);
	}

	@Override
	public void setApplicationProperty(String key, String value) {
		if (value == null) {
			getApplicationProperties().remove(key);
		} else {
			getApplicationProperties().setProperty(key, value);
		}
	}

	@Override
	public StepFormular getForm() {
		return stepFormular;
	}

	/**
	 * Keeps the form. Subclasses check its type first.
	 *
	 * @return false for no form
	 */
	@Override
	public boolean setProcessFormular(StepFormular form) {
		if (form == null) {
			return false;
		}
		stepFormular = form;
		return true;
	}

	/**
	 * @return the text "step.&lt;name&gt;.incomplete" while the step is not complete, else null
	 */
	@Override
	public String getInCompleteDetails() {
		if (isStateComplete()) {
			return null;
		}
		return Messages.getResource("step." + stepName.getName() + ".incomplete");
	}

	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		HashMap<String, LicenceTyp> licenceTypes = new HashMap<>();
		licenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
		return licenceTypes;
	}

	@Override
	public void resetProcess() {
		notifyAllStateChangeListener(null, null);
	}

	/**
	 * @return "process/&lt;process name&gt;/&lt;step name&gt;"
	 */
	public String getLicenceTypKey() {
		if (parent != null && parent.getProcessName() != null) {
			return "process/" + parent.getProcessName().getName() + "/" + stepName.getName();
		}
		return "process/" + stepName.getName();
	}

	public LicenceTyp getLicenceTyp() {
		return Document.getInstance().getProductFunctions().getLicence(getLicenceTypKey());
	}

	@Override
	public String toString() {
		return stepName.getName();
	}
}
