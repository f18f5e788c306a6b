/*
 * Stand-in for the maker's algorithm identifier library: the digest algorithms with their XML
 * Signature URIs.
 */
package de.dalrefen.algorithm_identifier;

/**
 * A digest algorithm known to the algorithm service.
 */
public enum DigestAlgorithm {
	SHA256("http://www.w3.org/2001/04/xmlenc#sha256"),
	SHA384("http://www.w3.org/2001/04/xmldsig-more#sha384"),
	SHA512("http://www.w3.org/2001/04/xmlenc#sha512");

	private final String uri;

	DigestAlgorithm(String uri) {
		this.uri = uri;
	}

	/**
	 * @return the XML Signature URI of the digest
	 */
	public String getURI() {
		return uri;
	}
}
