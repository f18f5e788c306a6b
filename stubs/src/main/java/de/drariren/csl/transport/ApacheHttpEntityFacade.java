/*
 * Stand-in for the maker's signature library (csl): presents a transport request body as an
 * Apache HttpClient 4 entity.
 */
package de.drariren.csl.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Apache entity over a {@link HttpRequest}.
 */
public class ApacheHttpEntityFacade extends AbstractHttpEntity {

	private final HttpRequest request;

	public ApacheHttpEntityFacade(HttpRequest request) {
		this.request = request;
		setContentType(request.getContentType());
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public long getContentLength() {
		return request.getContentLength();
	}

	@Override
	public InputStream getContent() {
		return request.getContent();
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		try (InputStream in = request.getContent()) {
			in.transferTo(outputStream);
		}
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
