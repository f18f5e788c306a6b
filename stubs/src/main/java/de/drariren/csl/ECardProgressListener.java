/*
 * Stand-in for the maker's signature library (csl): the progress phases the sign and verify steps
 * report while the library hashes documents.
 */
package de.drariren.csl;

/**
 * Progress callbacks of the signature library.
 */
public interface ECardProgressListener {

	/**
	 * Phases reported through the program's progress listeners.
	 */
	enum ProgressType {
		CALCULATE_HASH_FOR_SIGNATURE,
		CALCULATE_HASH_FOR_VERIFICATION
	}
}
