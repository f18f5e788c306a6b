/*
 * Stand-in for the maker's signature library (csl): a fully read HTTP response.
 */
package de.drariren.csl.transport;

import java.util.Map;

/**
 * Body, headers and status code of a response.
 */
public class ResponseData {

	private final byte[] data;
	private final Map<String, String> header;
	private final int statusCode;

	public ResponseData(byte[] data, Map<String, String> header, int statusCode) {
		this.data = data;
		this.header = header;
		this.statusCode = statusCode;
	}

	public byte[] getData() {
		return data;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
