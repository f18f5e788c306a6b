/*
 * Stand-in for the maker's service client library (csc): the answer of the timestamp service.
 */
package de.drariren.csc.tsp.service.client;

/**
 * The timestamp token received.
 */
public class TSPResponseData {

	private final byte[] timestampedData;

	public TSPResponseData(byte[] timestampedData) {
		this.timestampedData = timestampedData.clone();
	}

	/**
	 * @return the DER encoded timestamp token (a CMS ContentInfo with SignedData)
	 */
	public byte[] getTimestampedData() {
		return timestampedData.clone();
	}
}
