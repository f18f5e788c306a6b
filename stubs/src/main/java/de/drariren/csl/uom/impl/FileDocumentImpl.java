/*
 * Stand-in for the maker's signature library (csl): a document backed by a file.
 */
package de.drariren.csl.uom.impl;

import de.drariren.csl.uom.docs.StreamDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file as a library document; every call to getInputStream() opens the file anew.
 */
public class FileDocumentImpl extends StreamDocument {

	private final File file;

	/**
	 * @param file the file
	 * @param name the document's name (also its id)
	 */
	public FileDocumentImpl(File file, String name) {
		super(name, name, null, "application/octet-stream");
		this.file = file;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
