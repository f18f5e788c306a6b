package de.dalrefen.ecard.client.model;

import java.io.File;

/**
 * A file that remembers the SHA-256 digest of its content at the time it was shown.
 */
public class HashedFile extends File {

	private static final long serialVersionUID = 1L;

	private byte[] digest;

	public HashedFile(String pathname) {
		super(pathname);
	}

	public HashedFile(File file) {
		super(file.getPath());
	}

	public byte[] getDigest() {
		return digest == null ? null : digest.clone();
	}

	public void setDigest(byte[] digest) {
		this.digest = digest == null ? null : digest.clone();
	}
}
