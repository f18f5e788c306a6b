// Stand-in for the maker's certificate library (de.dalrefen.ci): the byte source a structure is parsed from.
package de.dalrefen.ci;

import java.io.ByteArrayInputStream;

/**
 * Bytes to parse, read as a stream by the parsing constructors.
 */
public class BSource extends ByteArrayInputStream {

	public BSource(byte[] data) {
		super(data);
	}
}
