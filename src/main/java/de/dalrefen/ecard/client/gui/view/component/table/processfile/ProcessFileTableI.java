package de.dalrefen.ecard.client.gui.view.component.table.processfile;

import javax.swing.table.TableModel;

/**
 * Table of the files a process works on.
 */
public interface ProcessFileTableI {

	TableModel getModel();

	/** Sets the widths of the columns after new data. */
	void setColumnWidth();

	/** Model indexes of the selected rows. */
	int[] getSelectedValues();

	void clearSelection();

	boolean requestFocusInWindow();
}
