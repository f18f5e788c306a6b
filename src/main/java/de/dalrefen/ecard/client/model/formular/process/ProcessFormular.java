package de.dalrefen.ecard.client.model.formular.process;

/**
 * The form of a process: all choices of its steps for one run.
 */
public interface ProcessFormular {

	/**
	 * Sets every choice back to its default.
	 */
	void setDefault();
}
