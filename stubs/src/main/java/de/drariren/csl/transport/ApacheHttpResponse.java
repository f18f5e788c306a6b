/*
 * Stand-in for the maker's signature library (csl): a transport response over an Apache
 * HttpClient 4 response.
 */
package de.drariren.csl.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Wraps an Apache response; closing it frees the connection.
 */
public class ApacheHttpResponse implements HttpResponse {

	private final CloseableHttpResponse response;

	public ApacheHttpResponse(CloseableHttpResponse response) {
		this.response = response;
	}

	@Override
	public int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}

	Header[] getAllHeaders() {
		return response.getAllHeaders();
	}

	@Override
	public InputStream getContent() throws IOException {
		return response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent();
	}

	@Override
	public void close() throws IOException {
		response.close();
	}
}
