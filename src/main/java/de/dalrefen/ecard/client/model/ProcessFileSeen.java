/*
 * Ties the seen flag to the file content. The first mark as seen stores a SHA-256 digest in the
 * HashedFile, and hasSeen compares it with a fresh hash, so a file changed after being seen no
 * longer counts as seen.
 */
package de.dalrefen.ecard.client.model;

import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;

import java.io.File;
import java.util.Arrays;

/**
 * A file chosen for a process, with its "seen" flag.
 */
public class ProcessFileSeen implements ViewableProcessFile {

	private final HashedFile file;

	private boolean seen = false;

	public ProcessFileSeen(File file) {
		// An existing HashedFile is reused, keeping any digest it already holds.
		this.file = file instanceof HashedFile ? (HashedFile) file : new HashedFile(file);
	}

	@Override
	public HashedFile getFile() {
		return file;
	}

	@Override
	public void setSeen(boolean seen) throws SignerException {
		if (seen && file.getDigest() == null) {
			byte[] digest = Utils.createSHA256Hash(file);
			// A null digest means the file could not be hashed, so it is reported as not found and
			// the flag stays unchanged.
			if (digest == null) {
				throw new SignerException(ErrorCode.FILE_NOT_FOUND, file.getAbsolutePath());
			}
			file.setDigest(digest);
		}
		this.seen = seen;
	}

	@Override
	public boolean hasSeen() {
		if (!seen) {
			return false;
		}
		byte[] digest = file.getDigest();
		return digest == null || Arrays.equals(digest, Utils.createSHA256Hash(file));
	}

	@Override
	public String toString() {
		return file.getAbsolutePath();
	}
}
