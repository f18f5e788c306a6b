/*
 * A selected-file handler that also supplies a licence type.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.model.licence.LicenceTyp;

public interface DropSelectedFileHandler extends SelectedFileHandler {

	/* 
	 * Returns the licence type.
	 */
	LicenceTyp getLicenceTyp();
	

}
