/*
 * Builds a single-selection table on a new WorkingResultTableModel. The renderers are registered
 * by class and reach columns 0 and 1 because the model's getColumnClass reports WorkingResult and
 * List for them.
 */
package de.dalrefen.ecard.client.gui.view.component.table.workingresult;

import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.gui.view.component.table.ViewFilesTable;
import de.dalrefen.ecard.client.gui.view.component.table.renderer.TableFileRenderer;

import java.util.List;

import javax.swing.ListSelectionModel;

/**
 * Table of the results of a working step: source, result files and a show icon.
 */
public class WorkingResultTable extends ViewFilesTable implements WorkingResultTableI {

	private static final long serialVersionUID = 1L;

	public WorkingResultTable() {
		super(new WorkingResultTableModel(), ListSelectionModel.SINGLE_SELECTION, 2);
		setDefaultRenderer(WorkingResult.class, new WorkingResultRenderer());
		setDefaultRenderer(List.class, new TableFileRenderer());
		setColumnWidth();
	}
}
