package de.dalrefen.ecard.client.model;

/**
 * Behaviour a request asks for: the normal one, or hiding the window once a process that allows
 * it has finished.
 */
public enum ProcessPolicy {
	useDefault,
	hideAfterProcess
}
