/*
 * Stand-in for the maker's algorithm identifier library: looks up signature algorithms by their
 * JCA names.
 */
package de.dalrefen.algorithm_identifier;

/**
 * Lookup of the algorithms known to the library.
 */
public final class AlgorithmService {

	private AlgorithmService() {
	}

	/**
	 * @param jcaName JCA signature name, compared without regard to case, e.g. "SHA256withRSA"
	 * @return the signature algorithm
	 * @throws IllegalArgumentException for an unknown name
	 */
	public static SignatureAlgorithm getSignatureForJCAName(String jcaName) {
		for (SignatureAlgorithm algorithm : SignatureAlgorithm.values()) {
			if (algorithm.getJCAName().equalsIgnoreCase(jcaName)) {
				return algorithm;
			}
		}
		throw new IllegalArgumentException("unknown signature algorithm: " + jcaName);
	}
}
