package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.model.DetachableFile;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.ViewableProcessFile;
import de.dalrefen.ecard.client.model.error.ErrorObject;
import de.drariren.csl.uom.validate.ValidateResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a run: the file worked on, its state, the files made from it and the error, if any.
 */
public class WorkingResult {

	/**
	 * State of the file in the run.
	 */
	public enum Status {
		WAITING,
		WORKING,
		FINISHED,
		ERROR,
		ABORTED
	}

	private final ViewableProcessFile processFile;

	private final DetachableFile sourceFile;

	private final List<File> result = new ArrayList<>();

	private Status currentState = Status.WAITING;

	private ErrorObject errorObject;

	private ValidateResponse validateResponse;

	public WorkingResult(ViewableProcessFile processFile) {
		this.processFile = processFile;
		File detachedFile = null;
		if (processFile instanceof ProcessSignedFile) {
			detachedFile = ((ProcessSignedFile) processFile).getDetachedFile();
		}
		this.sourceFile = new DetachableFile(processFile.getFile(), detachedFile);
	}

	public ViewableProcessFile getProcessFile() {
		return processFile;
	}

	public DetachableFile getSourceFile() {
		return sourceFile;
	}

	/**
	 * @return the files made from the source (the list itself, so callers may clear it)
	 */
	public List<File> getResult() {
		return result;
	}

	public void addResultFile(File file) {
		if (file != null) {
			result.add(file);
		}
	}

	public Status getCurrentState() {
		return currentState;
	}

	public void setCurrentState(Status currentState) {
		this.currentState = currentState;
	}

	public ErrorObject getErrorObject() {
		return errorObject;
	}

	public void setErrorObject(ErrorObject errorObject) {
		this.errorObject = errorObject;
	}

	public ValidateResponse getValidateResponse() {
		return validateResponse;
	}

	public void setValidateResponse(ValidateResponse validateResponse) {
		this.validateResponse = validateResponse;
	}

	@Override
	public String toString() {
		return sourceFile + " " + currentState;
	}
}
