/*
 * Stand-in for the maker's signature library (csl): the HTTP transport the library talks to its
 * servers through.
 */
package de.drariren.csl.transport;

import de.drariren.csl.transport.exception.ConnectionException;

import java.io.Closeable;
import java.net.URI;

/**
 * HTTP client of the library.
 */
public interface HttpClient extends Closeable {

	HttpResponse get(URI uri, HttpHeader... headers) throws ConnectionException;

	HttpResponse post(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException;

	HttpResponse put(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException;

	HttpResponse delete(URI uri, HttpHeader... headers) throws ConnectionException;
}
