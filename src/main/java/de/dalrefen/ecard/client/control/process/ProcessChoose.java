package de.dalrefen.ecard.client.control.process;

import de.dalrefen.ecard.client.gui.DynamicView;
import de.dalrefen.ecard.client.gui.view.component.NavigationPanel;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chooses the process that is shown: it stops the process shown before, starts the chosen one
 * with its form, sets the framework state, puts the view of the process into the dynamic view and
 * tells its listeners (property "activeProcess", old and new ProcessName). The home view is
 * RootProcessName. A process the licence does not let run is not started.
 */
public class ProcessChoose {

	private static final Logger LOG = LogManager.getLogger(ProcessChoose.class);

	public static final String PROPERTY_ACTIVE_PROCESS = "activeProcess";

	private final ProcessFactory processFactory;

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private volatile ProcessName activeProcess = RootProcessName.getInstance();

	private DynamicView dynamicView;

	private Function<ProcessName, JComponent> viewFactory = NavigationPanel::new;

	ProcessChoose(ProcessFactory processFactory) {
		this.processFactory = processFactory;
	}

	/**
	 * Sets where the chosen process is shown and how its view is built. Without a view factory
	 * the view is the NavigationPanel of the process.
	 */
	public void setDynamicView(DynamicView dynamicView, Function<ProcessName, JComponent> viewFactory) {
		this.dynamicView = dynamicView;
		if (viewFactory != null) {
			this.viewFactory = viewFactory;
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(PROPERTY_ACTIVE_PROCESS, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(PROPERTY_ACTIVE_PROCESS, listener);
	}

	/**
	 * @return the process shown at the moment; RootProcessName for the home view
	 */
	public ProcessName getActiveProcess() {
		return activeProcess;
	}

	/**
	 * Shows the process (or the home view for RootProcessName).
	 *
	 * @return false if the process is unknown, not licensed for use, or a process is running
	 */
	public boolean showProcess(ProcessName processName) {
		if (processName == null) {
			return false;
		}
		Document document = Document.getInstance();
		if (FrameworkState.processing.equals(document.getCurrentFrameworkState())) {
			LOG.info("a process is running, {} is not shown", processName);
			return false;
		}
		ProcessI process = null;
		if (!RootProcessName.getInstance().equals(processName)) {
			process = processFactory.getProcess(processName);
			if (process == null) {
				LOG.warn("unknown process: {}", processName);
				return false;
			}
			if (!document.getProductFunctions().getLicence("process/" + processName.getName()).useInProcess()) {
				LOG.info("process {} is not licensed", processName);
				return false;
			}
		}
		ProcessName oldProcess;
		synchronized (this) {
			oldProcess = activeProcess;
			if (oldProcess != null && !RootProcessName.getInstance().equals(oldProcess)) {
				ProcessI old = processFactory.getProcess(oldProcess);
				if (old != null) {
					old.stopProcess();
				}
			}
			if (process != null) {
				process.startProcess(processFactory.getProcessesFormular(process));
			}
			activeProcess = processName;
		}
		LOG.info("FrameworkState : {} -> {} ({})", document.getCurrentFrameworkState(),
				process != null ? FrameworkState.working : FrameworkState.online, processName);
		document.setCurrentFrameworkState(process != null ? FrameworkState.working : FrameworkState.online);

		Runnable show = () -> {
			if (dynamicView != null) {
				dynamicView.setView(viewFactory.apply(processName), processName);
			}
			support.firePropertyChange(PROPERTY_ACTIVE_PROCESS, oldProcess, processName);
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
		return true;
	}
}
