/*
 * Stand-in for the maker's signature library (csl): a document the library reads from a stream
 * (signature file, content file, certificate).
 */
package de.drariren.csl.uom.docs;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named document with a MIME type. Subclasses that can reopen their data override
 * {@link #getInputStream()}.
 */
public class StreamDocument {

	private final String id;
	private final String name;
	private final InputStream inputStream;

	/**
	 * @param mimeType the type of the content; the stand-in reads the content itself
	 */
	public StreamDocument(String id, String name, InputStream inputStream, String mimeType) {
		this.id = id;
		this.name = name;
		this.inputStream = inputStream;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the document's data; the caller closes it
	 */
	public InputStream getInputStream() throws IOException {
		if (inputStream == null) {
			throw new IOException("document " + name + " has no data");
		}
		return inputStream;
	}
}
