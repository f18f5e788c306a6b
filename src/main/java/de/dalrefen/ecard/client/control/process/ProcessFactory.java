package de.dalrefen.ecard.client.control.process;

import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptProcess;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptProcess;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the processes of the program, their forms and their settings, and the chooser of the
 * shown process. The processes are created on first use (see createProcesses).
 */
public class ProcessFactory {

	private static final Logger LOG = LogManager.getLogger(ProcessFactory.class);

	private final Map<ProcessName, ProcessI> processes = new LinkedHashMap<>();

	private final Map<ProcessName, ProcessFormular> formulars = new HashMap<>();

	private final ProcessChoose processChoose = new ProcessChoose(this);

	private boolean created = false;

	/**
	 * The processes of the program, in index order. This is the one place where they are
	 * registered.
	 */
	private static List<ProcessI> createProcesses() {
		List<ProcessI> list = new ArrayList<>();
		list.add(new SignProcess());
		list.add(new VerifyProcess());
		list.add(new EncryptProcess());
		list.add(new DecryptProcess());
		return list;
	}

	private synchronized Map<ProcessName, ProcessI> processes() {
		if (!created) {
			created = true;
			for (ProcessI process : createProcesses()) {
				processes.put(process.getProcessName(), process);
				try {
					process.addProcessRessourceBundle();
				} catch (MissingResourceException e) {
					LOG.warn("no texts for process {}: {}", process.getProcessName(), e.getMessage());
				}
			}
		}
		return processes;
	}

	/**
	 * @return the process of that name, or null
	 */
	public ProcessI getProcess(ProcessName processName) {
		if (processName == null) {
			return null;
		}
		return processes().get(processName);
	}

	/**
	 * @return all processes, ordered by their index
	 */
	public Collection<ProcessI> getProcesses() {
		List<ProcessI> list;
		synchronized (this) {
			list = new ArrayList<>(processes().values());
		}
		list.sort(Comparator.comparingInt(p -> p.getProcessName().getProcessIndex()));
		return list;
	}

	public ProcessChoose getProcessChoose() {
		return processChoose;
	}

	/**
	 * @return the form the process works on; it is created on first request
	 */
	public synchronized ProcessFormular getProcessesFormular(ProcessI process) {
		if (process == null) {
			return null;
		}
		ProcessFormular formular = process.getProcessFormular();
		if (formular == null) {
			formular = formulars.computeIfAbsent(process.getProcessName(), name -> process.createNewFormular());
		}
		return formular;
	}

	/**
	 * @return a new form of the process, filled from its current form
	 */
	public ProcessFormular getNewProcessesFormularInstance(ProcessI process) {
		if (process == null) {
			return null;
		}
		return process.createNewFormular(getProcessesFormular(process));
	}

	/**
	 * @return the settings of all processes, each below the name of its process
	 */
	public XMLProperties getProperties() {
		XMLProperties properties = new XMLProperties(true);
		for (ProcessI process : getProcesses()) {
			properties.addAll(process.getProcessName().getName(), process.getProperties());
		}
		return properties;
	}

	/**
	 * Hands every process the settings below its name.
	 */
	public void setProperties(XMLProperties properties) {
		if (properties == null) {
			return;
		}
		for (ProcessI process : getProcesses()) {
			process.setProperties(properties.getPropertiesForNode(process.getProcessName().getName()));
		}
	}

	/**
	 * Hands one process the settings below its name, as the reset of its settings does: the
	 * values its config keeps go back to those of a new config, in the given properties too, and
	 * the listeners of the Config (the open settings pages) are told.
	 */
	public void setProperties(ProcessName processName, XMLProperties properties) {
		ProcessI process = getProcess(processName);
		if (process == null || properties == null) {
			return;
		}
		XMLProperties node = properties.extractPropertiesForNode(processName.getName());
		if (process.getConfig() != null) {
			try {
				process.getConfig().getClass().getDeclaredConstructor().newInstance().store(node);
			} catch (ReflectiveOperationException e) {
				LOG.error("no default settings for {}", processName, e);
			}
		}
		process.setProperties(node);
		Config.getInstance().fireConfigChangedEvent();
	}
}
