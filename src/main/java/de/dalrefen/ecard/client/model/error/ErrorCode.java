package de.dalrefen.ecard.client.model.error;

import de.dalrefen.ecard.client.Messages;

/**
 * Errors the program reports. Each has a return code and a text (key "error.&lt;NAME&gt;") that
 * is a MessageFormat pattern, usually with the file as {0}.
 */
public enum ErrorCode {
	OK(0),
	UNKNOWN(1),
	FILE_NOT_FOUND(10),
	FILE_IS_EMPTY(11),
	SOURCE_DIR_EMPTY(12),
	FILE_CANCELLED(13),
	FILE_EXISTS(14),
	FILE_IN_USE(15),
	CANNOT_WRITE_TO_FOLDER(16),
	PDF_ENCRYPTED(20),
	PDF_SIGNATURE_VISUALISATION_TOO_BIG(21),
	CMS_MULTIPLE_DETACHED_CONTENT_SIGNATURE_MISMATCH(22),
	KEY_EXPIRED(30),
	KEY_NOT_YET_VALID(31),
	PIN_INPUT_CANCEL(40),
	INVALID_PIN(41),
	TOO_MANY_WRONG_PINS(42),
	CARD_NOT_YET_INITIALIZED(43),
	CONNECTION_ERROR(50),
	AUTH_SERVICE_ERROR(51),
	FILE_NOT_ENCRYPTED(60),
	WRONG_PASSWORD(61),
	NO_MATCHING_KEY(62);

	private final int returnCode;

	ErrorCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * @return the MessageFormat pattern of this error
	 */
	public String getDescription() {
		return Messages.getString("error." + name());
	}
}
