package de.dalrefen.ecard.client.model;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.ActionFactory;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.gui.FontSize;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.ErrorObject;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.licence.ProductFunctions;
import de.drariren.csl.ECardProgressListener;

import java.awt.Component;
import java.awt.HeadlessException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The shared state of the running program (a singleton, also the lock of incoming requests):
 * main window, framework state, process factory, licence, shared actions, font size, process
 * policy, the results of the last run and the last reported error. It also shows the program's
 * message dialogs, whose texts come from Messages: "dialog.&lt;id&gt;.message" and
 * "dialog.&lt;id&gt;.title".
 */
public class Document {

	private static final Logger LOG = LogManager.getLogger(Document.class);

	private static Document instance;

	private JFrame frame;

	private FrameworkInstanceHandler singleInstanceHandler;

	private volatile FrameworkState currentFrameworkState = FrameworkState.none;

	private ProcessFactory processFactory;

	private ProductFunctions productFunctions;

	private ActionFactory actionFactory;

	private ProcessPolicy processPolicy = ProcessPolicy.useDefault;

	private FontSize fontSize = FontSize.SMALL;

	private final boolean saveConfig = true;

	private volatile List<WorkingResult> workingResults = new ArrayList<>();

	private ErrorObject lastReportedErrorObject = new ErrorObject(ErrorCode.OK, "", false);

	/** the messages reported while the current run works, in order, each once */
	private final Set<String> runErrorMessages = Collections.synchronizedSet(new LinkedHashSet<>());

	private final PropertyChangeSupport progressSupport = new PropertyChangeSupport(this);

	/**
	 * Lock of the lazily made parts. Not the Document monitor: requests hold that one while they
	 * wait for dialogs on the event thread.
	 */
	private final Object lock = new Object();

	private Document() {
	}

	public static synchronized Document getInstance() {
		if (instance == null) {
			instance = new Document();
		}
		return instance;
	}

	public JFrame getFrame() {
		return frame;
	}

	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

	/**
	 * @param handler the running instance, told to hide after a process if the request asks
	 */
	public void setSingleInstanceHandler(FrameworkInstanceHandler handler) {
		this.singleInstanceHandler = handler;
	}

	public FrameworkInstanceHandler getSingleInstanceHandler() {
		return singleInstanceHandler;
	}

	public FrameworkState getCurrentFrameworkState() {
		return currentFrameworkState;
	}

	public void setCurrentFrameworkState(FrameworkState state) {
		if (state != null) {
			currentFrameworkState = state;
		}
	}

	public ProcessFactory getProcessFactory() {
		synchronized (lock) {
			if (processFactory == null) {
				processFactory = new ProcessFactory();
			}
			return processFactory;
		}
	}

	public ProductFunctions getProductFunctions() {
		synchronized (lock) {
			if (productFunctions == null) {
				productFunctions = new ProductFunctions();
			}
			return productFunctions;
		}
	}

	/**
	 * @return the shared actions, made on first request with the main window as parent
	 */
	public ActionFactory getActionFactory() {
		synchronized (lock) {
			if (actionFactory == null) {
				actionFactory = new ActionFactory(frame);
			}
			return actionFactory;
		}
	}

	public ProcessPolicy getProcessPolicy() {
		return processPolicy;
	}

	public void setProcessPolicy(ProcessPolicy processPolicy) {
		this.processPolicy = processPolicy != null ? processPolicy : ProcessPolicy.useDefault;
	}

	public FontSize getFontSize() {
		return fontSize;
	}

	public void setFontSize(FontSize fontSize) {
		if (fontSize != null) {
			this.fontSize = fontSize;
		}
	}

	/**
	 * @return false if the configuration must not be written (then boreumWE.xml is used)
	 */
	public boolean isSaveConfig() {
		return saveConfig;
	}

	/**
	 * @return the results of the current run, one per file
	 */
	public List<WorkingResult> getWorkingResults() {
		return workingResults;
	}

	public void setWorkingResults(List<WorkingResult> workingResults) {
		this.workingResults = workingResults != null ? workingResults : new ArrayList<>();
	}

	/**
	 * Listeners get a PropertyChangeEvent named after the ProgressType; the new value is the
	 * progress (-1: work begins, 1: work done).
	 */
	public void addProgressListener(PropertyChangeListener listener) {
		progressSupport.addPropertyChangeListener(listener);
	}

	public void removeProgressListener(PropertyChangeListener listener) {
		progressSupport.removePropertyChangeListener(listener);
	}

	public void notifyProgressListeners(ECardProgressListener.ProgressType type, int value) {
		progressSupport.firePropertyChange(type.name(), null, value);
	}

	public ErrorObject getLastReportedErrorObject() {
		return lastReportedErrorObject;
	}

	public void resetLastErrorObject() {
		lastReportedErrorObject = new ErrorObject(ErrorCode.OK, "", false);
	}

	/**
	 * @return the messages reported since the current run started
	 */
	public List<String> getRunErrorMessages() {
		synchronized (runErrorMessages) {
			return new ArrayList<>(runErrorMessages);
		}
	}

	public void clearRunErrorMessages() {
		runErrorMessages.clear();
	}

	/**
	 * Reports the error of the exception; without arguments those of the exception are used.
	 *
	 * @see #reportError(ErrorCode, boolean, Object...)
	 */
	public void reportError(SignerException exception, boolean abortError, Object... arguments) {
		Object[] args = arguments == null || arguments.length == 0 ? exception.getArguments() : arguments;
		reportError(exception.getErrorCode(), abortError, args);
	}

	/**
	 * Keeps the error as the last reported one and logs it. While a process runs, the working step
	 * shows it in the finish dialog of the run; otherwise an error dialog shows it.
	 *
	 * @param abortError true if the remaining files of a run are cancelled
	 * @param arguments the arguments of the error text ({0} usually the file)
	 */
	public void reportError(ErrorCode errorCode, boolean abortError, Object... arguments) {
		String message = MessageFormat.format(errorCode.getDescription(), arguments);
		lastReportedErrorObject = new ErrorObject(errorCode, message, abortError);
		LOG.error("{} ({}): {}", errorCode, errorCode.getReturnCode(), message);
		if (FrameworkState.processing.equals(currentFrameworkState)) {
			runErrorMessages.add(message);
		} else {
			showOnEventThread(() -> JOptionPane.showMessageDialog(frame, message,
					Messages.getString("dialog.error.title"), JOptionPane.ERROR_MESSAGE));
		}
	}

	/**
	 * Shows the message "dialog.&lt;key&gt;.message".
	 */
	public void showMessageDialog(Component parent, String key) {
		int messageType = key.contains("error") || key.contains("failure")
				? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
		String message = Messages.getString("dialog." + key + ".message");
		String title = Messages.getString("dialog." + key + ".title", Messages.getString("application.name"));
		showOnEventThread(() -> JOptionPane.showMessageDialog(parent, message, title, messageType));
	}

	public void showMessageDialogText(Component parent, String text) {
		showOnEventThread(() -> JOptionPane.showMessageDialog(parent, text, Messages.getString("application.name"),
				JOptionPane.INFORMATION_MESSAGE));
	}

	/**
	 * @see #displayRedundantMessages(Component, String, String, int, int, boolean)
	 */
	public int displayRedundantMessages(Component parent, String id, int buttons) {
		int messageType = id.contains("error") || id.contains("failure")
				? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
		return displayRedundantMessages(parent, id, null, buttons, messageType, true);
	}

	/**
	 * @see #displayRedundantMessages(Component, String, String, int, int, boolean)
	 */
	public int displayRedundantMessages(Component parent, String id, int buttons, int messageType,
			boolean suppressible) {
		return displayRedundantMessages(parent, id, null, buttons, messageType, suppressible);
	}

	/**
	 * Shows a message the user may switch off ("do not show again"). A dialog switched off in the
	 * configuration is not shown and answers 0.
	 *
	 * @param id id of the dialog; texts "dialog.&lt;id&gt;.message", "dialog.&lt;id&gt;.title" and
	 *            the buttons "dialog.&lt;id&gt;.option&lt;n&gt;"
	 * @param text the message, or null for the text of the id
	 * @param buttons number of buttons (1: OK, 2: yes/no, 3: yes/no/cancel)
	 * @param messageType a JOptionPane message type
	 * @param suppressible true to offer "do not show again"
	 * @return the index of the button chosen, or -1 if the dialog was closed
	 */
	public int displayRedundantMessages(Component parent, String id, String text, int buttons, int messageType,
			boolean suppressible) {
		if (isSuppressed(id)) {
			LOG.debug("dialog {} is suppressed", id);
			return 0;
		}
		String message = text != null ? text : Messages.getString("dialog." + id + ".message");
		String title = Messages.getString("dialog." + id + ".title", Messages.getString("application.name"));
		int count = Math.max(1, Math.min(buttons, 3));
		String[] defaults = count == 1 ? new String[] {"dialog.option.ok"}
				: new String[] {"dialog.option.yes", "dialog.option.no", "dialog.option.cancel"};
		Object[] options = new Object[count];
		for (int i = 0; i < count; i++) {
			options[i] = Messages.getString("dialog." + id + ".option" + i, Messages.getString(defaults[i]));
		}
		JCheckBox doNotShowAgain = suppressible ? new JCheckBox(Messages.getString("dialog.redundant.checkbox")) : null;
		Object content = doNotShowAgain != null ? new Object[] {message, doNotShowAgain} : message;
		int[] answer = {JOptionPane.CLOSED_OPTION};
		showOnEventThread(() -> answer[0] = JOptionPane.showOptionDialog(parent, content, title,
				JOptionPane.DEFAULT_OPTION, messageType, null, options, options[0]));
		if (doNotShowAgain != null && doNotShowAgain.isSelected()) {
			try {
				Config.getInstance().addSuppressedRedundantDialog(id);
			} catch (RuntimeException e) {
				LOG.debug("no configuration to keep the choice: {}", e.getMessage());
			}
		}
		return answer[0];
	}

	private static boolean isSuppressed(String id) {
		try {
			return Config.getInstance().isSuppressed(id);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static void showOnEventThread(Runnable dialog) {
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				dialog.run();
			} else {
				SwingUtilities.invokeAndWait(dialog);
			}
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof HeadlessException) {
				LOG.warn("no display for the dialog");
			} else {
				LOG.error("", e.getCause());
			}
		} catch (HeadlessException e) {
			LOG.warn("no display for the dialog");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
