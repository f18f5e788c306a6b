/*
 * Stand-in for the maker's signature library (csl): a request of the library's transport failed.
 */
package de.drariren.csl.transport.exception;

import java.io.IOException;
import java.net.URI;

/**
 * The connection to a server failed.
 */
public class ConnectionException extends IOException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(URI uri, Exception cause) {
		super("connection to " + uri + " failed: " + cause.getMessage(), cause);
	}
}
