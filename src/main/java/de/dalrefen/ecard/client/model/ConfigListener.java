package de.dalrefen.ecard.client.model;

/**
 * Told when the configuration has changed.
 */
public interface ConfigListener {

	void configChanged();
}
