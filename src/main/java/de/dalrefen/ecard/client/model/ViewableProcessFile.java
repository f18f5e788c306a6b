package de.dalrefen.ecard.client.model;

import de.dalrefen.ecard.client.model.error.SignerException;

/**
 * A file of a process that the user can look at; it remembers whether it was seen.
 */
public interface ViewableProcessFile {

	HashedFile getFile();

	/**
	 * Marks the file as seen (or not). A file marked seen keeps the digest of its content.
	 */
	void setSeen(boolean seen) throws SignerException;

	/**
	 * @return true if the file was seen and has not changed since
	 */
	boolean hasSeen();
}
