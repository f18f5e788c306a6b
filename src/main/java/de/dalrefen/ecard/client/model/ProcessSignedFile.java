package de.dalrefen.ecard.client.model;

import java.io.File;

/**
 * A file chosen for signing or verifying. For a detached signature it also holds the content
 * file.
 */
public class ProcessSignedFile extends ProcessFileSeen {

	/**
	 * True if the file is an existing detached CMS signature to which a further signature is
	 * added (its content file is the detached file).
	 */
	public boolean multipleCmsSignatures = false;

	private File detachedFile;

	public ProcessSignedFile(File file) {
		super(file);
	}

	/**
	 * @return the content file of a detached signature, or null
	 */
	public File getDetachedFile() {
		return detachedFile;
	}

	public void setDetachedFile(File detachedFile) {
		this.detachedFile = detachedFile;
	}
}
