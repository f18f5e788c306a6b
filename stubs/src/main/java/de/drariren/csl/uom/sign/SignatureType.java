/*
 * Stand-in for the maker's signature library (csl): how a CMS signature holds its content.
 */
package de.drariren.csl.uom.sign;

/**
 * Detached: the content is a separate file. Enveloped: the content is inside the signature.
 */
public enum SignatureType {
	DETACHED,
	ENVELOPED
}
