/*
 * Stand-in for the maker's signature library (csl): the signer-role property. This stand-in keeps
 * it but its signers do not write it; they refuse a signer that carries one.
 */
package de.drariren.csl.uom.sign.props;

/**
 * Claimed or certified roles of the signer.
 */
public class SignerRole implements SignatureProperty {

	public SignerRole(boolean certified, CertifiedRole[] certifiedRoles) {
		// not written by this stand-in's signers, which refuse a signer carrying a role
	}
}
