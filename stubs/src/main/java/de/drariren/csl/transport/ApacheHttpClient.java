/*
 * Stand-in for the maker's signature library (csl): the base of the library's HTTP transport over
 * Apache HttpClient 4.5. The program's subclass builds the client from the configuration and
 * sends the requests.
 */
package de.drariren.csl.transport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP client of the library.
 */
public abstract class ApacheHttpClient implements HttpClient {

	/** Headers sent with every request. */
	protected Map<String, String> defaultHeader = new LinkedHashMap<>();

	/**
	 * @param configuration the transport settings; the subclass builds its client from them
	 */
	protected ApacheHttpClient(TransportFactoryConfiguration configuration) {
	}
}
