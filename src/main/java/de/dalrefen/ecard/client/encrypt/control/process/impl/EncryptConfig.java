/*
 * Holds one encryption setting, whether source files are deleted, and moves it to and from an
 * XMLProperties store under the key deleteSource; the default false stays until load is given a
 * non-null store.
 */
package de.dalrefen.ecard.client.encrypt.control.process.impl;

import de.dalrefen.ecard.client.control.process.ProcessConfigI;
import de.dalrefen.ecard.client.util.XMLProperties;

public class EncryptConfig implements ProcessConfigI {

	private boolean deleteSource = false;

	@Override
	public boolean load(XMLProperties props) {
		if (props == null) {
			return false;
		}

		// Any stored text other than true, ignoring case, reads as false.
		deleteSource = Boolean.valueOf(props.getProperty("deleteSource",
				"false"));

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
