package de.dalrefen.ecard.client.gui.view.component.table.processfile;

import de.dalrefen.ecard.client.model.ViewableProcessFile;

/**
 * Model of a ProcessFileTableI: one row per ViewableProcessFile.
 */
public interface ProcessFileTableModelI {

	/** Replaces the rows by the given files (ViewableProcessFile objects). */
	void setDataVector(Object[] files);

	ViewableProcessFile getProcessFileAt(int row);
}
