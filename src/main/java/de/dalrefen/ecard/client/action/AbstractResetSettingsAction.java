/*
 * Resets the stored settings of one process to their defaults when the action fires. reset() loads
 * the factory's properties into Config, clears the properties under each step node of the process,
 * writes them back to the factory and resets the process form. If that process is the active one
 * it is stopped and started again with the form. The framework state is switched to initializing
 * meanwhile and restored afterwards.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.control.step.StepI;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;

public class AbstractResetSettingsAction extends AbstractSignerAction {

	private static final String ACTION_NAME_PREFIX_KEY = "action.reset.";
	
	private static final String ACTION_NAME_POSTFIX_KEY = "settings";
	
	private final transient ProcessName process;
	
	private static final long serialVersionUID = 3471982482712100475L;
	
	
	/**
	 * When true, the information popup after a reset is not shown; the two-argument constructor
	 * leaves it false, so that popup appears.
	 */
	private boolean verbose = false;

	
	/**
	 *
	 * @param parent
	 * @param process {@link ProcessName} used to determine according properties
	 */
	public AbstractResetSettingsAction(Component parent, ProcessName process) {
		// The postfix has no leading dot, so a process named X gives the key
		// "action.reset.Xsettings".
		super(ACTION_NAME_PREFIX_KEY + process.getName() + ACTION_NAME_POSTFIX_KEY, parent);
		this.process = process;
		setKeyAndIcon(true);
	}
	
	/**
	 *
	 * @param parent
	 * @param process {@link ProcessName} used to determine according properties
	 * @param verbose Flag about display an explicitly confirmation popup or not.
	 */
	public AbstractResetSettingsAction(Component parent, ProcessName process, boolean verbose) {
		this(parent, process);
		this.verbose = verbose;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		reset();	
	}


	/**
	 * Resets custom settings for one process from the frontend.
	 */
	public void reset() {
		Document document = Document.getInstance();
		// Saved so that the finally block restores the state that was active before the reset,
		// even when a step throws.
		FrameworkState actualState = document.getCurrentFrameworkState();
		try {
			LOG.info("FrameworkState : {} -> initializing ", Document.getInstance().getCurrentFrameworkState());
			document.setCurrentFrameworkState(FrameworkState.initializing);
			ProcessFactory processFactory = document.getProcessFactory();
			Config config = Config.getInstance();
			// Config must hold the factory's current properties before the per-step nodes are
			// extracted from it below.
			config.setProcessProperties( processFactory.getProperties());
			ProcessI currentProcess;
			currentProcess = processFactory.getProcess(process);
			List<Step> steps= currentProcess.getSteps();
			for (StepI step : steps) {
				// The node path is the process name, a slash and the step name, e.g. "X/Y" for
				// step Y of process X.
				XMLProperties xmlProperties = config.getProcessProperties().extractPropertiesForNode( process.toString()+"/" +step.getStepName().getName());
				xmlProperties.clear();
			}
			// Writes the modified properties back so that the factory sees the cleared step
			// settings.
			processFactory.setProperties(process, config.getProcessProperties());
			ProcessFormular processesFormular = processFactory.getProcessesFormular(currentProcess);
			processesFormular.setDefault();
			if (!verbose) {
				String message = Messages.getString("dialog.reset.processsettings.message");
				message = MessageFormat.format(message, process.getDisplayName());
				document.displayRedundantMessages(parent, "reset.processsettings", message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.INFORMATION_MESSAGE, true);
			}
			
			// The process is stopped and restarted with the reset form only when it is the active
			// process chosen in the factory; otherwise it keeps running as it is.
			if (process != null && processFactory.getProcessChoose() != null && processFactory.getProcessChoose().getActiveProcess() != null ) {
				if (process.equals(processFactory.getProcessChoose().getActiveProcess())) {
					processFactory.getProcess(process).stopProcess();
					processFactory.getProcess(process).startProcess(processesFormular);
				}
			}
		} finally {
			document.setCurrentFrameworkState(actualState);
		}
	}


}
