/*
 * Stand-in for the maker's signature library (csl): a timestamp service the library calls back
 * while it creates a signature timestamp.
 */
package de.drariren.csl.uom.res;

import de.drariren.csl.uom.CoreException;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * A source of RFC 3161 timestamp tokens.
 */
public abstract class TimestampServiceResource {

	/**
	 * @param reference names the service; the signers call this resource directly
	 */
	protected TimestampServiceResource(TimestampServiceResourceReference reference) {
	}

	/**
	 * @param digestAlgorithmURI XML URI of the digest algorithm that produced digestValue
	 * @param digestValue the message imprint to be timestamped
	 * @return the timestamp token, or null when none could be obtained
	 */
	public abstract TimeStampToken getTimeStamp(String digestAlgorithmURI, byte[] digestValue) throws CoreException;
}
