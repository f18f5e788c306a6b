package de.dalrefen.ecard.client.action;

/**
 * Callback for IFDSelectionAction: receives the card reader (interface device) chosen.
 */
public interface IFDSelectionHandler {

	/**
	 * Called with the name of the chosen card reader.
	 */
	void terminalSelected(final String terminalName);
}
