package de.dalrefen.ecard.client.model.error;

/**
 * A result file cannot be written because a file of that name exists.
 */
public class FileExistException extends SignerException {

	private static final long serialVersionUID = 1L;

	public FileExistException(String path) {
		super(ErrorCode.FILE_EXISTS, path);
	}
}
