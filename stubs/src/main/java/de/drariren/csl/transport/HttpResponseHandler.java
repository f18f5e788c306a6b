/*
 * Stand-in for the maker's signature library (csl): turns an HTTP response into a result.
 */
package de.drariren.csl.transport;

import java.io.IOException;

/**
 * Reads a response; the transport closes it afterwards.
 */
public interface HttpResponseHandler<T> {

	T handleResponse(HttpResponse response) throws IOException;
}
