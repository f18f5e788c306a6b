package de.dalrefen.ecard.client.model;

import java.io.File;

/**
 * A source file of a run and, for a detached signature, the content file that belongs to it.
 */
public class DetachableFile extends File {

	private static final long serialVersionUID = 1L;

	private final File detachedFile;

	public DetachableFile(File file, File detachedFile) {
		super(file.getPath());
		this.detachedFile = detachedFile;
	}

	/**
	 * @return the content file of a detached signature, or null
	 */
	public File getDetachedFile() {
		return detachedFile;
	}
}
