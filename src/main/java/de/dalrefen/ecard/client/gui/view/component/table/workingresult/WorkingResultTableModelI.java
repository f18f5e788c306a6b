package de.dalrefen.ecard.client.gui.view.component.table.workingresult;

import de.dalrefen.ecard.client.control.step.WorkingResult;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Model of a WorkingResultTableI: one row per result, the WorkingResult itself in column 0.
 */
public interface WorkingResultTableModelI extends TableModel {

	void setDataVector(WorkingResult[] results);

	@SuppressWarnings("rawtypes")
	Vector getDataVector();
}
