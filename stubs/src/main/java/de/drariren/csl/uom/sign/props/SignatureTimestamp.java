/*
 * Stand-in for the maker's signature library (csl): the unsigned signature-timestamp property
 * (CAdES id-aa-signatureTimeStampToken, XAdES SignatureTimeStamp). The token comes from the sign
 * options' default timestamp service.
 */
package de.drariren.csl.uom.sign.props;

/**
 * Requests a timestamp over the signature value.
 */
public class SignatureTimestamp implements SignatureProperty {

	private final String digestAlgorithmURI;

	/**
	 * @param digestAlgorithmURI XML URI of the digest sent to the timestamp service
	 */
	public SignatureTimestamp(String digestAlgorithmURI) {
		this.digestAlgorithmURI = digestAlgorithmURI;
	}

	public String getDigestAlgorithmURI() {
		return digestAlgorithmURI;
	}
}
