/*
 * Stand-in for the maker's signature library (csl): maps signature and digest algorithms between
 * their JCA names and their XML Signature URIs (RSA and ECDSA with SHA-256/384/512).
 */
package de.drariren.csl.uom.jcebase;

import java.util.Map;
import java.util.TreeMap;

/**
 * Algorithm name tables of the signature library.
 */
public final class XMLOIDJCEAlgorithmMapper {

	public static final String URI_RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	public static final String URI_RSA_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
	public static final String URI_RSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
	public static final String URI_ECDSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
	public static final String URI_ECDSA_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
	public static final String URI_ECDSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";

	public static final String URI_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
	public static final String URI_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#sha384";
	public static final String URI_SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512";

	private static final XMLOIDJCEAlgorithmMapper MAPPER = new XMLOIDJCEAlgorithmMapper();

	/** JCA signature name to XML URI; the CVC (plain r||s) ECDSA names map to the same URIs. */
	private final Map<String, String> jceToXml = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/** XML URI to the standard JCA signature name. */
	private final Map<String, String> xmlToJce = new TreeMap<>();
	/** XML digest URI to JCA digest name. */
	private final Map<String, String> digestXmlToJce = new TreeMap<>();
	/** XML signature URI to the URI of its digest. */
	private final Map<String, String> signatureDigest = new TreeMap<>();

	private XMLOIDJCEAlgorithmMapper() {
		signature("SHA256withRSA", URI_RSA_SHA256, URI_SHA256);
		signature("SHA384withRSA", URI_RSA_SHA384, URI_SHA384);
		signature("SHA512withRSA", URI_RSA_SHA512, URI_SHA512);
		signature("SHA256withECDSA", URI_ECDSA_SHA256, URI_SHA256);
		signature("SHA384withECDSA", URI_ECDSA_SHA384, URI_SHA384);
		signature("SHA512withECDSA", URI_ECDSA_SHA512, URI_SHA512);
		jceToXml.put("SHA256withCVC-ECDSA", URI_ECDSA_SHA256);
		jceToXml.put("SHA384withCVC-ECDSA", URI_ECDSA_SHA384);
		jceToXml.put("SHA512withCVC-ECDSA", URI_ECDSA_SHA512);
		digest("SHA-256", URI_SHA256);
		digest("SHA-384", URI_SHA384);
		digest("SHA-512", URI_SHA512);
	}

	private void signature(String jce, String uri, String digestUri) {
		jceToXml.put(jce, uri);
		xmlToJce.put(uri, jce);
		signatureDigest.put(uri, digestUri);
	}

	private void digest(String jce, String uri) {
		digestXmlToJce.put(uri, jce);
	}

	public static XMLOIDJCEAlgorithmMapper getMapper() {
		return MAPPER;
	}

	/**
	 * @param jceAlgorithm JCA signature name, e.g. "SHA256withRSA" or "SHA256withCVC-ECDSA"
	 * @return the XML Signature URI
	 * @throws IllegalArgumentException for an unsupported algorithm
	 */
	public String mapJCEAlgorithmXML(String jceAlgorithm) {
		return lookup(jceToXml, jceAlgorithm, "signature algorithm");
	}

	/**
	 * @param xmlAlgorithm XML Signature URI of a signature algorithm
	 * @return the JCA signature name (ECDSA in its DER form, e.g. "SHA256withECDSA")
	 * @throws IllegalArgumentException for an unsupported algorithm
	 */
	public String mapXMLAlgorithmJCE(String xmlAlgorithm) {
		return lookup(xmlToJce, xmlAlgorithm, "signature algorithm");
	}

	/**
	 * @param xmlDigestAlgorithm XML digest URI, e.g. "http://www.w3.org/2001/04/xmlenc#sha256"
	 * @return the JCA digest name, e.g. "SHA-256"
	 */
	public String mapXMLDigestAlgorithmJCE(String xmlDigestAlgorithm) {
		return lookup(digestXmlToJce, xmlDigestAlgorithm, "digest algorithm");
	}

	/**
	 * @param xmlAlgorithm XML Signature URI of a signature algorithm
	 * @return the XML URI of the digest that signature algorithm uses
	 */
	public String getDigestAlgorithmXML(String xmlAlgorithm) {
		return lookup(signatureDigest, xmlAlgorithm, "signature algorithm");
	}

	private static String lookup(Map<String, String> table, String key, String what) {
		String value = key == null ? null : table.get(key);
		if (value == null) {
			throw new IllegalArgumentException("unsupported " + what + ": " + key);
		}
		return value;
	}
}
