/*
 * Stand-in for the maker's signature library (csl): an HTTP response of the library's transport.
 */
package de.drariren.csl.transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * Status, headers and body of a response. Close it to free the connection.
 */
public interface HttpResponse extends AutoCloseable {

	int getStatusCode();

	/**
	 * @return the body; empty when the response has none
	 */
	InputStream getContent() throws IOException;

	@Override
	void close() throws IOException;
}
