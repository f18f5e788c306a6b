/*
 * Holds one boolean option, stored under the key deleteSource and defaulting to false, and copies
 * it between this object and XMLProperties.
 */
package de.dalrefen.ecard.client.decrypt.control.process.impl;

import de.dalrefen.ecard.client.control.process.ProcessConfigI;
import de.dalrefen.ecard.client.util.XMLProperties;

public class DecryptConfig implements ProcessConfigI {

	private boolean deleteSource = false;

	@Override
	public boolean load(XMLProperties props) {
		if (props == null) {
			return false;
		}

		// A missing key falls back to "false", and Boolean.valueOf treats any text except a
		// case-insensitive "true" as false.
		deleteSource = Boolean.valueOf(props.getProperty("deleteSource", "false"));
		return true;
	}

	@Override
	public void store(XMLProperties props) {
		props.setProperty("deleteSource", Boolean.toString(deleteSource));
	}

	public boolean useDeleteSource() {
		return deleteSource;
	}

	public void useDeleteSource(boolean deleteSource) {
		this.deleteSource = deleteSource;
	}
}
