package de.dalrefen.ecard.client.model;

import de.drariren.csl.uom.validate.commons.MajorTotalResult;

import java.io.File;

/**
 * A result file (a verification report) with its digest, the overall result it reports and the
 * property it was made with (the protocol type).
 */
public class PropertyHashedFile extends HashedFile {

	private static final long serialVersionUID = 1L;

	/**
	 * Traffic light of the reported result.
	 */
	public enum HashedFileStatus {
		RED,
		YELLOW,
		GREEN
	}

	private final transient MajorTotalResult majorTotalResult;

	private final String property;

	public PropertyHashedFile(File file, byte[] digest, MajorTotalResult majorTotalResult, String property) {
		super(file);
		setDigest(digest);
		this.majorTotalResult = majorTotalResult;
		this.property = property;
	}

	/**
	 * @return GREEN for a passed, RED for a failed and YELLOW for any other result
	 */
	public HashedFileStatus getHashedFileStatus() {
		if (majorTotalResult == MajorTotalResult.TOTAL_PASSED) {
			return HashedFileStatus.GREEN;
		}
		if (majorTotalResult == MajorTotalResult.TOTAL_FAILED) {
			return HashedFileStatus.RED;
		}
		return HashedFileStatus.YELLOW;
	}

	public String getProperty() {
		return property;
	}
}
