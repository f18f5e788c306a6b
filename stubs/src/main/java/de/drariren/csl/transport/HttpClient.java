/*
 * Stand-in for the maker's signature library (csl): the HTTP transport the library talks to its
 * servers through.
 */
package de.drariren.csl.transport;

import de.drariren.csl.transport.exception.ConnectionException;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * HTTP client of the library.
 */
public interface HttpClient extends Closeable {

	/**
	 * Adds a header sent with every request.
	 */
	void addDefaultHeader(String name, String value);

	HttpResponse get(URI uri, HttpHeader... headers) throws ConnectionException;

	<T> T get(URI uri, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException;

	HttpResponse post(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException;

	<T> T post(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException;

	HttpResponse put(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException;

	<T> T put(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException;

	HttpResponse delete(URI uri, HttpHeader... headers) throws ConnectionException;

	ResponseData sendGETRequest(String url) throws IOException;

	ResponseData sendGETRequest(String url, Map<String, String> headerMap) throws IOException;

	ResponseData sendPOSTRequest(String url) throws IOException;

	ResponseData sendPOSTRequest(String url, byte[] request) throws IOException;

	ResponseData sendPOSTRequest(String url, Map<String, String> headerMap) throws IOException;
}
