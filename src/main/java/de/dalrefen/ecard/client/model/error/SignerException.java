package de.dalrefen.ecard.client.model.error;

import java.text.MessageFormat;

/**
 * An error of the program with its ErrorCode and the arguments for the code's text.
 */
public class SignerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	private final transient Object[] arguments;

	public SignerException(ErrorCode errorCode, Throwable cause) {
		super(errorCode + (cause != null ? ": " + cause.getMessage() : ""), cause);
		this.errorCode = errorCode;
		this.arguments = new Object[] {cause != null ? cause.getMessage() : ""};
	}

	public SignerException(ErrorCode errorCode, Object... arguments) {
		super(errorCode.toString());
		this.errorCode = errorCode;
		this.arguments = arguments != null ? arguments.clone() : new Object[0];
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public Object[] getArguments() {
		return arguments.clone();
	}

	/**
	 * @return the text of the error code filled with the arguments
	 */
	@Override
	public String getLocalizedMessage() {
		return MessageFormat.format(errorCode.getDescription(), arguments);
	}
}
