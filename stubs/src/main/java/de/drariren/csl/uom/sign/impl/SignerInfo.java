/*
 * Stand-in for the maker's signature library (csl): one signer of a signature to be created (key,
 * algorithm, signed and unsigned properties), as built by SignerInfoBuilder.
 */
package de.drariren.csl.uom.sign.impl;

import de.drariren.csl.uom.res.PrivateKeyResource;
import de.drariren.csl.uom.sign.props.SignatureProperty;

import java.util.List;

/**
 * A signer. The property lists are the builder's own, so properties the builder receives after
 * build() still belong to this signer.
 */
public class SignerInfo {

	private final SignerInfoBuilder builder;

	SignerInfo(SignerInfoBuilder builder) {
		this.builder = builder;
	}

	public String getSignatureAlgorithmURI() {
		return builder.getSignatureAlgorithmURI();
	}

	public PrivateKeyResource getKey() {
		return builder.getKey();
	}

	/**
	 * @return the first signed property of the given type, or null
	 */
	public <T extends SignatureProperty> T getSignedProperty(Class<T> type) {
		return first(builder.getSignedProperties(), type);
	}

	/**
	 * @return the first unsigned property of the given type, or null
	 */
	public <T extends SignatureProperty> T getUnsignedProperty(Class<T> type) {
		return first(builder.getUnsignedProperties(), type);
	}

	private static <T extends SignatureProperty> T first(List<SignatureProperty> properties, Class<T> type) {
		for (SignatureProperty property : properties) {
			if (type.isInstance(property)) {
				return type.cast(property);
			}
		}
		return null;
	}
}
