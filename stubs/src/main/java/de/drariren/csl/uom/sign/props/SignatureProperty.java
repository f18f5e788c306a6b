/*
 * Stand-in for the maker's signature library (csl): common type of the signed and unsigned
 * properties (attributes) of a signer.
 */
package de.drariren.csl.uom.sign.props;

/**
 * A signed or unsigned signer property.
 */
public interface SignatureProperty {
}
