package de.dalrefen.ecard.client.control.process;

import de.dalrefen.ecard.client.util.XMLProperties;

/**
 * Settings of a process that are kept in its properties.
 */
public interface ProcessConfigI {

	/**
	 * @return false if nothing could be read (e.g. no properties given)
	 */
	boolean load(XMLProperties props);

	void store(XMLProperties props);
}
