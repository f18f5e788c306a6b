/*
 * Stand-in for the maker's algorithm identifier library: the signature algorithms (RSA and ECDSA
 * with SHA-2) with their JCA names and digests.
 */
package de.dalrefen.algorithm_identifier;

/**
 * A signature algorithm known to the algorithm service.
 */
public enum SignatureAlgorithm {
	RSA_SHA256("SHA256withRSA", DigestAlgorithm.SHA256),
	RSA_SHA384("SHA384withRSA", DigestAlgorithm.SHA384),
	RSA_SHA512("SHA512withRSA", DigestAlgorithm.SHA512),
	ECDSA_SHA256("SHA256withECDSA", DigestAlgorithm.SHA256),
	ECDSA_SHA384("SHA384withECDSA", DigestAlgorithm.SHA384),
	ECDSA_SHA512("SHA512withECDSA", DigestAlgorithm.SHA512),
	CVC_ECDSA_SHA256("SHA256withCVC-ECDSA", DigestAlgorithm.SHA256),
	CVC_ECDSA_SHA384("SHA384withCVC-ECDSA", DigestAlgorithm.SHA384),
	CVC_ECDSA_SHA512("SHA512withCVC-ECDSA", DigestAlgorithm.SHA512);

	private final String jcaName;
	private final DigestAlgorithm digestAlgorithm;

	SignatureAlgorithm(String jcaName, DigestAlgorithm digestAlgorithm) {
		this.jcaName = jcaName;
		this.digestAlgorithm = digestAlgorithm;
	}

	public String getJCAName() {
		return jcaName;
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}
}
