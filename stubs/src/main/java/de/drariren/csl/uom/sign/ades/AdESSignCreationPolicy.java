/*
 * Stand-in for the maker's signature library (csl): the AdES profile a new signature follows.
 */
package de.drariren.csl.uom.sign.ades;

/**
 * AdES creation profiles. B-B is the basic baseline profile (ETSI EN 319 122 / 132 / 142); a
 * signature timestamp added on top of it makes the signature B-T.
 */
public enum AdESSignCreationPolicy {
	AdES_EN_B_B
}
