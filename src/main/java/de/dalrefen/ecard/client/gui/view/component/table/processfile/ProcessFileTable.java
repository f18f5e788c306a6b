/*
 * Process file table on a ProcessFileTableModel, with files in column 0 and show actions in column
 * 1; several row ranges can be selected.
 */
package de.dalrefen.ecard.client.gui.view.component.table.processfile;

import de.dalrefen.ecard.client.gui.view.component.table.ViewFilesTable;
import de.dalrefen.ecard.client.gui.view.component.table.renderer.TableFileRenderer;

import java.io.File;

import javax.swing.ListSelectionModel;

/**
 * Table of the files of a process, with a show icon per file.
 */
public class ProcessFileTable extends ViewFilesTable implements ProcessFileTableI {

	private static final long serialVersionUID = 1L;

	public ProcessFileTable() {
		super(new ProcessFileTableModel(), ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, 1);
		setDefaultRenderer(File.class, new TableFileRenderer());
		setColumnWidth();
	}

	@Override
	public int[] getSelectedValues() {
		// The selected view rows are converted to model indexes, so callers can look them up in
		// the model with getProcessFileAt even if the view order differs.
		final int[] rows = getSelectedRows();
		final int[] result = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			result[i] = convertRowIndexToModel(rows[i]);
		}
		return result;
	}
}
