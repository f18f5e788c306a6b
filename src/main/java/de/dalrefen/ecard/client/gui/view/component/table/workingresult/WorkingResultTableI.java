package de.dalrefen.ecard.client.gui.view.component.table.workingresult;

import javax.swing.table.TableModel;

/**
 * Table of the results of a working step.
 */
public interface WorkingResultTableI {

	TableModel getModel();

	void setModel(TableModel model);

	/** Sets the widths of the columns after new data. */
	void setColumnWidth();
}
