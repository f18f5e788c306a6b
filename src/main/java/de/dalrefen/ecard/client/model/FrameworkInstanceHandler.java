package de.dalrefen.ecard.client.model;

/**
 * Life cycle of the running instance: show, hide and end it.
 */
public interface FrameworkInstanceHandler {

	/**
	 * Ends the program unless a process is running.
	 */
	void killInstance();

	/**
	 * Hides the window after storing the process settings.
	 */
	void hide();

	/**
	 * @param setGUIVisible true to show the window, false to prepare it hidden
	 * @return false while the window is not ready
	 */
	boolean start(boolean setGUIVisible);
}
