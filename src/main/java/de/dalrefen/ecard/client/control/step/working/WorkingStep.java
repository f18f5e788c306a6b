package de.dalrefen.ecard.client.control.step.working;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.control.step.ProgressEvent;
import de.dalrefen.ecard.client.control.step.ProgressListener;
import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.DetachableFile;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.ViewableProcessFile;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.FileExistException;
import de.dalrefen.ecard.client.model.error.FileInUseException;
import de.dalrefen.ecard.client.model.formular.steps.SelectFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectSignedFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectTargetFolderFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The last step of a process: it runs the job over all files of the form. Each file is one
 * WorkingResult in Document; listeners are told about progress. Helpers for the subclasses check
 * the source files, ask before files are overwritten, move results into the target folder and
 * show the closing message.
 */
public abstract class WorkingStep extends Step {

	private static final Logger LOG = LogManager.getLogger(WorkingStep.class);

	/**
	 * Phase of the run.
	 */
	public enum WorkingState {
		READY,
		WORKING,
		CALLING_SUBSEQUENT_PROCESS,
		FINISHED
	}

	/**
	 * Answer to "the target file exists": no conflict (NONE), overwrite this one or all, skip this
	 * one or all, or cancel the run.
	 */
	public enum Repeat {
		NONE,
		OVERWRITE,
		OVERWRITE_ALL,
		SKIP,
		SKIP_ALL,
		CANCEL
	}

	protected StepFormular form;

	protected WorkingState state = WorkingState.READY;

	/**
	 * The last answer given in this run (reset by the subclasses at the start of a run).
	 */
	protected Repeat lastRepeat;

	/**
	 * An answer given for all files (OVERWRITE_ALL or SKIP_ALL) in this run.
	 */
	protected Repeat fullRepeat;

	private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();

	private SubsequentProcess subsequentProcess;

	protected WorkingStep(StepName stepName) {
		super(stepName);
	}

	/**
	 * Runs the job over all files of the form, then the subsequent process (may be null).
	 */
	public abstract void run(SubsequentProcess process);

	@Override
	public StepFormular getForm() {
		return form;
	}

	@Override
	public boolean setProcessFormular(StepFormular form) {
		if (!super.setProcessFormular(form)) {
			return false;
		}
		this.form = form;
		state = WorkingState.READY;
		return true;
	}

	/**
	 * @return true once a run has finished
	 */
	@Override
	public boolean isStateComplete() {
		return state == WorkingState.FINISHED;
	}

	public void addProgressListener(ProgressListener listener) {
		if (listener != null && !progressListeners.contains(listener)) {
			progressListeners.add(listener);
		}
	}

	public void removeProgressListener(ProgressListener listener) {
		progressListeners.remove(listener);
	}

	protected void notifyProgressListener(Object oldValue, Object newValue) {
		ProgressEvent event = new ProgressEvent(this);
		for (ProgressListener listener : progressListeners) {
			listener.handleProgressEvent(event);
		}
	}

	public List<WorkingResult> getWorkingResults() {
		return Document.getInstance().getWorkingResults();
	}

	/**
	 * Makes one WorkingResult per file of the form and puts the list into Document; the messages
	 * of the last run are cleared.
	 */
	protected void buildWorkingResult() {
		Document.getInstance().clearRunErrorMessages();
		List<WorkingResult> workingResults = new ArrayList<>();
		for (ViewableProcessFile file : getSelectedFiles()) {
			workingResults.add(new WorkingResult(file));
		}
		Document.getInstance().setWorkingResults(workingResults);
		state = WorkingState.WORKING;
		notifyProgressListener(null, workingResults);
	}

	private List<? extends ViewableProcessFile> getSelectedFiles() {
		List<? extends ViewableProcessFile> files = null;
		if (form instanceof SelectSignedFilesFormular) {
			files = ((SelectSignedFilesFormular) form).getSelectedFiles();
		} else if (form instanceof SelectFilesFormular) {
			files = ((SelectFilesFormular) form).getSelectedFiles();
		}
		return files != null ? files : new ArrayList<>();
	}

	/**
	 * @return true if a file of the last run ended with an error or was cancelled
	 */
	public boolean workingListContainError() {
		for (WorkingResult result : getWorkingResults()) {
			if (result.getCurrentState() == WorkingResult.Status.ERROR
					|| result.getCurrentState() == WorkingResult.Status.ABORTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses the subsequent process; it is kept as the default of the process.
	 */
	public void setSubsequentProcess(SubsequentProcess subsequentProcess) {
		this.subsequentProcess = subsequentProcess;
		if (subsequentProcess != null && parent != null) {
			parent.setSubsequentProcessUID(subsequentProcess.getUniqueId());
		}
	}

	/**
	 * @return the chosen subsequent process, else the default of the process
	 */
	public SubsequentProcess getSubsequentProcess() {
		if (subsequentProcess != null) {
			return subsequentProcess;
		}
		Object defaultProcess = getDefaultSubsequentProcess();
		return defaultProcess instanceof SubsequentProcess ? (SubsequentProcess) defaultProcess : null;
	}

	/**
	 * @return the subsequent process stored for the process, or null
	 */
	public Object getDefaultSubsequentProcess() {
		if (parent == null) {
			return null;
		}
		return Config.getInstance().getSubsequentProcess(parent.getSubsequentProcessUID());
	}

	/**
	 * Hands the result files of the finished files to the subsequent process, if the licence lets
	 * subsequent processes run.
	 */
	public void callSubsequentProcess(SubsequentProcess process) {
		if (process == null
				|| !Document.getInstance().getProductFunctions().enableGeneralActionsSettingsSubsequentProcess().useInProcess()) {
			return;
		}
		List<File> files = new ArrayList<>();
		for (WorkingResult result : getWorkingResults()) {
			if (result.getCurrentState() == WorkingResult.Status.FINISHED) {
				files.addAll(result.getResult());
			}
		}
		LOG.info("subsequent process {} with {} files", process, files.size());
		if (!process.run(files)) {
			LOG.warn("subsequent process {} failed", process);
		}
	}

	/**
	 * Checks the source file of a result before it is worked on. On a fault the error is
	 * reported, set on the result, and the result is marked ERROR.
	 *
	 * @return true if the file can be worked on
	 */
	protected boolean checkSourceFileBeforeProcess(WorkingResult workingResult, TargetFolderType targetFolderType) {
		DetachableFile source = workingResult.getSourceFile();
		ErrorCode errorCode = null;
		String argument = source.getAbsolutePath();
		if (!source.exists()) {
			errorCode = ErrorCode.FILE_NOT_FOUND;
		} else if (!source.isFile()) {
			errorCode = ErrorCode.SOURCE_DIR_EMPTY;
		} else if (source.length() == 0) {
			errorCode = ErrorCode.FILE_IS_EMPTY;
		} else if (source.getDetachedFile() != null && !source.getDetachedFile().isFile()) {
			errorCode = ErrorCode.FILE_NOT_FOUND;
			argument = source.getDetachedFile().getAbsolutePath();
		} else if (TargetFolderType.sameAsSourceFolder.equals(targetFolderType)
				&& !Utils.canWrite(source.getAbsoluteFile().getParent())) {
			errorCode = ErrorCode.CANNOT_WRITE_TO_FOLDER;
			argument = source.getAbsoluteFile().getParent();
		}
		if (errorCode == null) {
			return true;
		}
		Document document = Document.getInstance();
		document.reportError(errorCode, false, argument);
		workingResult.setErrorObject(document.getLastReportedErrorObject());
		workingResult.setCurrentState(WorkingResult.Status.ERROR);
		return false;
	}

	protected Repeat canMoveDocumentsToTargetFolder(TargetFolderType targetFolderType, String targetFolder,
			String localCopyFolder, File sourceFile, String resultFileName, boolean createDetached,
			boolean multipleCmsSignatures) {
		return canMoveDocumentsToTargetFolder(targetFolderType, targetFolder, localCopyFolder, sourceFile,
				resultFileName, createDetached, false, multipleCmsSignatures);
	}

	/**
	 * Checks whether the files of one source can be written: the result file and, unless only the
	 * result is written, the copy of the original next to a detached signature and the local copy.
	 * For each file that exists the user is asked (unless an answer for all was given).
	 *
	 * @return NONE if nothing exists, else the answer (OVERWRITE..., SKIP..., CANCEL)
	 */
	protected Repeat canMoveDocumentsToTargetFolder(TargetFolderType targetFolderType, String targetFolder,
			String localCopyFolder, File sourceFile, String resultFileName, boolean createDetached,
			boolean onlyResultFile, boolean multipleCmsSignatures) {
		File folder = getTargetFolder(targetFolderType, targetFolder, sourceFile);
		String resultName = new File(resultFileName).getName();
		List<File> targets = new ArrayList<>();
		targets.add(new File(folder, resultName));
		if (!onlyResultFile) {
			if (createDetached && !multipleCmsSignatures && !sameFolder(folder, sourceFile.getAbsoluteFile().getParentFile())) {
				targets.add(new File(folder, sourceFile.getName()));
			}
			if (Utils.notEmpty(localCopyFolder)) {
				targets.add(new File(localCopyFolder, resultName));
			}
		}
		Repeat result = Repeat.NONE;
		for (File target : targets) {
			if (!target.exists() || (multipleCmsSignatures && target.getAbsoluteFile().equals(sourceFile.getAbsoluteFile()))) {
				continue;
			}
			Repeat answer = askOverwrite(target);
			if (answer != Repeat.OVERWRITE && answer != Repeat.OVERWRITE_ALL) {
				return answer;
			}
			result = answer;
		}
		return result;
	}

	private Repeat askOverwrite(File target) {
		if (fullRepeat == Repeat.OVERWRITE_ALL || fullRepeat == Repeat.SKIP_ALL) {
			lastRepeat = fullRepeat;
			return fullRepeat;
		}
		final Repeat[] answers = {Repeat.OVERWRITE, Repeat.OVERWRITE_ALL, Repeat.SKIP, Repeat.SKIP_ALL, Repeat.CANCEL};
		final Object[] options = new Object[answers.length];
		for (int i = 0; i < answers.length; i++) {
			options[i] = Messages.getString("dialog.fileexists.option." + answers[i].name().toLowerCase());
		}
		final String message = MessageFormat.format(Messages.getString("dialog.fileexists.message"), target.getAbsolutePath());
		final int[] choice = {JOptionPane.CLOSED_OPTION};
		Runnable ask = () -> choice[0] = JOptionPane.showOptionDialog(Document.getInstance().getFrame(), message,
				Messages.getString("dialog.fileexists.title"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				ask.run();
			} else {
				SwingUtilities.invokeAndWait(ask);
			}
		} catch (InvocationTargetException e) {
			LOG.error("", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Repeat answer = choice[0] >= 0 && choice[0] < answers.length ? answers[choice[0]] : Repeat.CANCEL;
		if (answer == Repeat.OVERWRITE_ALL || answer == Repeat.SKIP_ALL) {
			fullRepeat = answer;
		}
		lastRepeat = answer;
		return answer;
	}

	protected File moveResultDocumentToTargetFolder(SelectTargetFolderFormular formular, File sourceFile,
			File resultFile, boolean overwrite, boolean copy, boolean localCopy)
			throws FileExistException, FileInUseException, IOException {
		return moveResultDocumentToTargetFolder(formular, sourceFile, resultFile, overwrite, copy, localCopy, true, true);
	}

	/**
	 * Puts a result file (made in the temp folder) into the target folder of the form.
	 *
	 * @param overwrite replace a file of the same name (else FileExistException)
	 * @param copy copy the result instead of moving it
	 * @param localCopy also copy it into the local copy folder of the form
	 * @param createTargetFolder create a missing target folder
	 * @param useResultFileName name the target like the result file, else like the source file
	 * @return the file in the target folder
	 */
	protected File moveResultDocumentToTargetFolder(SelectTargetFolderFormular formular, File sourceFile,
			File resultFile, boolean overwrite, boolean copy, boolean localCopy, boolean createTargetFolder,
			boolean useResultFileName) throws FileExistException, FileInUseException, IOException {
		File folder = getTargetFolder(formular.getTargetFolderType(), formular.getTargetFolder(), sourceFile);
		if (createTargetFolder && !folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("could not create folder " + folder);
		}
		File target = new File(folder, useResultFileName ? resultFile.getName() : sourceFile.getName());
		if (target.exists() && !overwrite) {
			throw new FileExistException(target.getAbsolutePath());
		}
		if (!target.getAbsoluteFile().equals(resultFile.getAbsoluteFile())) {
			transfer(resultFile, target, copy);
		}
		if (localCopy && Utils.notEmpty(formular.getLocalCopyFolder())) {
			File localFolder = new File(formular.getLocalCopyFolder());
			if (!localFolder.isDirectory() && !localFolder.mkdirs()) {
				throw new IOException("could not create folder " + localFolder);
			}
			transfer(target, new File(localFolder, target.getName()), true);
		}
		LOG.info("result: {}", target);
		return target;
	}

	/**
	 * Copies the original into the target folder, so that it lies next to its detached signature.
	 *
	 * @return the copy, or null if the target folder is the folder of the original
	 */
	protected File copyOriginalDocument(SelectTargetFolderFormular formular, File original)
			throws FileInUseException, IOException {
		if (original == null || !original.isFile()) {
			return null;
		}
		File folder = getTargetFolder(formular.getTargetFolderType(), formular.getTargetFolder(), original);
		if (sameFolder(folder, original.getAbsoluteFile().getParentFile())) {
			return null;
		}
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("could not create folder " + folder);
		}
		File target = new File(folder, original.getName());
		transfer(original, target, true);
		return target;
	}

	/**
	 * Shows how the run ended: cancelled, with errors or without.
	 */
	protected void displayFinishDialog(boolean cancelled, int errorCounter) {
		Document document = Document.getInstance();
		if (cancelled) {
			document.displayRedundantMessages(document.getFrame(), "working.cancelled",
					withRunErrors(MessageFormat.format(Messages.getString("dialog.working.cancelled.message"), errorCounter)),
					1, JOptionPane.WARNING_MESSAGE, false);
		} else if (errorCounter > 0) {
			document.displayRedundantMessages(document.getFrame(), "working.error",
					withRunErrors(MessageFormat.format(Messages.getString("dialog.working.error.message"), errorCounter)),
					1, JOptionPane.ERROR_MESSAGE, false);
		} else {
			document.displayRedundantMessages(document.getFrame(), "working.finished",
					Messages.getString("dialog.working.finished.message"), 1, JOptionPane.INFORMATION_MESSAGE, true);
		}
	}

	/**
	 * @return the message followed by each message reported for a file during the run
	 */
	private static String withRunErrors(String message) {
		StringBuilder text = new StringBuilder(message);
		for (String error : Document.getInstance().getRunErrorMessages()) {
			text.append('\n').append(error);
		}
		return text.toString();
	}

	private static File getTargetFolder(TargetFolderType targetFolderType, String targetFolder, File sourceFile) {
		if (TargetFolderType.oneSpecial.equals(targetFolderType) && Utils.notEmpty(targetFolder)) {
			if (targetFolder.startsWith("file:")) {
				return new File(URI.create(targetFolder));
			}
			return new File(targetFolder);
		}
		return sourceFile.getAbsoluteFile().getParentFile();
	}

	private static boolean sameFolder(File a, File b) {
		return a != null && b != null && a.getAbsoluteFile().equals(b.getAbsoluteFile());
	}

	private static void transfer(File from, File to, boolean copy) throws FileInUseException, IOException {
		try {
			if (copy) {
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (NoSuchFileException e) {
			throw e;
		} catch (FileSystemException e) {
			throw new FileInUseException(to.getAbsolutePath(), e);
		}
	}
}
