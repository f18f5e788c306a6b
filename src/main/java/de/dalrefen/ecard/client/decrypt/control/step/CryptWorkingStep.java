package de.dalrefen.ecard.client.decrypt.control.step;

import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.FileExistException;
import de.dalrefen.ecard.client.model.error.FileInUseException;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.formular.steps.SelectTargetFolderFormular;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the decrypt and the encrypt working step share: the start and the end of a run, the
 * question before files are overwritten, the move of the results from the temp folder into the
 * target folder and the deletion of the sources after success.
 */
public abstract class CryptWorkingStep extends WorkingStep {

	private static final Logger LOG = LogManager.getLogger(CryptWorkingStep.class);

	protected CryptWorkingStep(StepName stepName) {
		super(stepName);
	}

	/**
	 * Forgets the answers of the last run and makes one row per file.
	 */
	protected List<WorkingResult> startRun() {
		lastRepeat = null;
		fullRepeat = null;
		Document.getInstance().resetLastErrorObject();
		buildWorkingResult();
		return getWorkingResults();
	}

	/**
	 * Reports the error and puts it on the row; the row keeps no results.
	 */
	protected void setError(WorkingResult workingResult, WorkingResult.Status status, SignerException error) {
		Document document = Document.getInstance();
		document.reportError(error, false);
		workingResult.setErrorObject(document.getLastReportedErrorObject());
		workingResult.setCurrentState(status);
		workingResult.getResult().clear();
	}

	/**
	 * Asks before result files of that name in the target folder are overwritten. A skipped file
	 * or a cancelled run (lastRepeat CANCEL) marks the row ABORTED.
	 *
	 * @return null if the row is not worked on, else whether existing files are overwritten
	 */
	protected Boolean askOverwrite(SelectTargetFolderFormular formular, WorkingResult workingResult, File source,
			List<String> resultFileNames) {
		boolean overwrite = false;
		for (String resultFileName : resultFileNames) {
			Repeat answer = canMoveDocumentsToTargetFolder(formular.getTargetFolderType(), formular.getTargetFolder(),
					formular.getLocalCopyFolder(), source, resultFileName, false, false);
			if (answer == Repeat.CANCEL || answer == Repeat.SKIP || answer == Repeat.SKIP_ALL) {
				setError(workingResult, WorkingResult.Status.ABORTED,
						new SignerException(ErrorCode.FILE_CANCELLED, source.getAbsolutePath()));
				return null;
			}
			overwrite |= answer != Repeat.NONE;
		}
		return overwrite;
	}

	/**
	 * Moves the files made in the temp folder into the target folder; they become the results of
	 * the row.
	 */
	protected void moveResults(SelectTargetFolderFormular formular, WorkingResult workingResult, File source,
			List<File> tempFiles, boolean overwrite) throws IOException, FileExistException, FileInUseException {
		for (File tempFile : tempFiles) {
			workingResult.addResultFile(
					moveResultDocumentToTargetFolder(formular, source, tempFile, overwrite, false, true));
		}
	}

	/**
	 * @return a new folder below the program's temp folder
	 */
	protected static File createTempFolder() throws IOException {
		return Files.createTempDirectory(getTempFolder().toPath(), "crypt").toFile();
	}

	protected static void deleteTempFolder(File folder) {
		if (folder == null) {
			return;
		}
		try (Stream<Path> paths = Files.walk(folder.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			LOG.warn("temp folder {}: {}", folder, e.getMessage());
		}
	}

	/**
	 * Ends the run: closing message, subsequent process, and (if the process is set so) deletes
	 * the sources of the rows that finished.
	 */
	protected void endRun(SubsequentProcess process, boolean cancelled, int errorCounter, boolean deleteSource) {
		List<WorkingResult> workingResults = getWorkingResults();
		displayFinishDialog(cancelled, errorCounter);
		state = WorkingState.CALLING_SUBSEQUENT_PROCESS;
		if (process != null) {
			callSubsequentProcess(process);
		}
		for (WorkingResult workingResult : workingResults) {
			File source = workingResult.getSourceFile();
			if (deleteSource && workingResult.getCurrentState() == WorkingResult.Status.FINISHED
					&& !workingResult.getResult().isEmpty() && !workingResult.getResult().contains(source)) {
				LOG.info("source file deleted {}: {}", source, source.delete());
			}
		}
		state = WorkingState.FINISHED;
		notifyProgressListener(null, workingResults);
		notifyAllStateChangeListener(null, workingResults);
		parent.isFinished(true);
	}
}
