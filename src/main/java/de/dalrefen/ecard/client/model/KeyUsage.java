package de.dalrefen.ecard.client.model;

/**
 * What a key is chosen for.
 */
public enum KeyUsage {
	SIGN,
	DECRYPT,
	ENCRYPT
}
