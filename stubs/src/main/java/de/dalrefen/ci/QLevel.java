// Stand-in for the maker's certificate library (de.dalrefen.ci): qualification level of a certificate.
package de.dalrefen.ci;

/**
 * The name of a constant is also the bundle key of its text.
 */
public enum QLevel {
	UNKNOWN,
	QCPPLUS_DE,
	QCPPLUS_DE_ACCREDITED
}
