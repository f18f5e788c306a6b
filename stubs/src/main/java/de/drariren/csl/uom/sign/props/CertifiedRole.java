/*
 * Stand-in for the maker's signature library (csl): a role of the signer, certified by an
 * attribute certificate. Only the type is used.
 */
package de.drariren.csl.uom.sign.props;

/**
 * A certified signer role.
 */
public class CertifiedRole {
}
