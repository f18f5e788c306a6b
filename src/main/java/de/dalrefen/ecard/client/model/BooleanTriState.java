package de.dalrefen.ecard.client.model;

/**
 * A yes/no choice of a request that may also leave the configured value in place.
 */
public enum BooleanTriState {
	useDefault,
	yes,
	no
}
