package de.dalrefen.ecard.client.action;

/**
 * Callback for AliasSelectionAction; which method runs depends on whether an alias was given.
 */
public interface AliasSelectionHandler {

	/**
	 * Called when no specific alias is selected but a general selection
	 */
	public void aliasWasSelected();

	/**
	 * Called when a specific alias was selected
	 * 
	 * @param alias
	 */
	public void aliasSelected(final String alias);

}
