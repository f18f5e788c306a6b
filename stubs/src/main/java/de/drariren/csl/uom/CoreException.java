/*
 * Stand-in for the maker's signature library (csl): the checked exception of all library
 * operations. The cause chain is kept, so callers can look for card (PIN) errors in it.
 */
package de.drariren.csl.uom;

/**
 * Checked exception raised by the signature library.
 */
public class CoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public CoreException(String message) {
		super(message);
	}

	public CoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
