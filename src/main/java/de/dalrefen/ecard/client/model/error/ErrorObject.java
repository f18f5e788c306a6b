package de.dalrefen.ecard.client.model.error;

/**
 * One reported error: its code, its text and whether it stops the remaining work of a run.
 */
public class ErrorObject {

	private ErrorCode errorCode = ErrorCode.UNKNOWN;

	private String errorMessage;

	private boolean abortError;

	public ErrorObject() {
	}

	public ErrorObject(ErrorCode errorCode, String errorMessage, boolean abortError) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.abortError = abortError;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return true if the remaining files of the run are cancelled because of this error
	 */
	public boolean abortError() {
		return abortError;
	}

	@Override
	public String toString() {
		return errorCode + ": " + errorMessage;
	}
}
