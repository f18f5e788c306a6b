/*
 * Stand-in for the maker's signature library (csl): data from a stream with its MIME type.
 */
package de.drariren.csl.uom.util;

import java.io.InputStream;

/**
 * A stream and its content type. The reader of the stream closes it.
 */
public class SimpleDataHandler {

	private final InputStream inputStream;

	/**
	 * @param contentType MIME type of the data; the library reads the data's format from the data
	 */
	public SimpleDataHandler(InputStream inputStream, String contentType) {
		this.inputStream = inputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
