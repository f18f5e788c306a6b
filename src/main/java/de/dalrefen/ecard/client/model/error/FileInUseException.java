package de.dalrefen.ecard.client.model.error;

/**
 * A file cannot be replaced or moved because another program holds it.
 */
public class FileInUseException extends SignerException {

	private static final long serialVersionUID = 1L;

	public FileInUseException(String path, Throwable cause) {
		super(ErrorCode.FILE_IN_USE, path);
		initCause(cause);
	}
}
