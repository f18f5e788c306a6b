/*
 * Stand-in for the maker's signature library (csl): collects the key, the signature algorithm
 * and the properties of one signer.
 */
package de.drariren.csl.uom.sign.impl;

import de.drariren.csl.uom.res.PrivateKeyResource;
import de.drariren.csl.uom.sign.props.SignatureProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder of a {@link SignerInfo}.
 */
public class SignerInfoBuilder {

	private String signatureAlgorithmURI;
	private PrivateKeyResource key;
	private final List<SignatureProperty> signedProperties = new ArrayList<>();
	private final List<SignatureProperty> unsignedProperties = new ArrayList<>();

	/**
	 * @param signatureAlgorithmURI XML Signature URI of the signature algorithm
	 */
	public void setSignatureAlgorithmURI(String signatureAlgorithmURI) {
		this.signatureAlgorithmURI = signatureAlgorithmURI;
	}

	public void setKey(PrivateKeyResource key) {
		this.key = key;
	}

	public void addSignedProperty(SignatureProperty property) {
		signedProperties.add(property);
	}

	public void addUnsignedProperty(SignatureProperty property) {
		unsignedProperties.add(property);
	}

	public SignerInfo build() {
		return new SignerInfo(this);
	}

	String getSignatureAlgorithmURI() {
		return signatureAlgorithmURI;
	}

	PrivateKeyResource getKey() {
		return key;
	}

	List<SignatureProperty> getSignedProperties() {
		return signedProperties;
	}

	List<SignatureProperty> getUnsignedProperties() {
		return unsignedProperties;
	}
}
