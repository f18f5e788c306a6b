/*
 * Stand-in for the maker's signature library (csl): the body of an HTTP request of the library's
 * transport.
 */
package de.drariren.csl.transport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Request body and its content type.
 */
public class HttpRequest {

	private final byte[] content;
	private final String contentType;

	public HttpRequest(byte[] content, String contentType) {
		this.content = content.clone();
		this.contentType = contentType;
	}

	public InputStream getContent() {
		return new ByteArrayInputStream(content);
	}

	public long getContentLength() {
		return content.length;
	}

	public String getContentType() {
		return contentType;
	}
}
