/*
 * Stand-in for the maker's signature library (csl): an HTTP header of the library's transport.
 */
package de.drariren.csl.transport;

/**
 * Name and value of an HTTP header.
 */
public class HttpHeader {

	private final String name;
	private final String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
