// Stand-in for the maker's debug-mode library (not available): the log file cannot be written.
package de.dalrefen.debug_mode.exception;

public class LogFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public LogFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
