package de.dalrefen.ecard.client.gui.view.component.table.processfile;

import de.dalrefen.ecard.client.gui.view.component.table.JTableWithFTKeys;
import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.gui.view.component.table.renderer.TableFileRenderer;
import de.dalrefen.ecard.client.gui.view.component.table.renderer.ViewFilesActionCellRenderer;

import java.io.File;
import java.util.EventObject;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

/**
 * Table of the files of a process, with a show icon per file.
 */
public class ProcessFileTable extends JTableWithFTKeys implements ProcessFileTableI {

	private static final long serialVersionUID = 1L;

	public ProcessFileTable() {
		super();
		setModel(new ProcessFileTableModel());
		setDefaultRenderer(File.class, new TableFileRenderer());
		setDefaultRenderer(ViewFilesAction.class, new ViewFilesActionCellRenderer());
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		getTableHeader().setReorderingAllowed(false);
		setFillsViewportHeight(true);
		setShowGrid(false);
		setColumnWidth();
	}

	@Override
	public boolean editCellAt(final int row, final int column, final EventObject e) {
		return false;
	}

	@Override
	public void setColumnWidth() {
		if (getColumnModel().getColumnCount() < 2) {
			return;
		}
		final TableColumn viewColumn = getColumnModel().getColumn(1);
		final int headerWidth = getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(this, viewColumn.getHeaderValue(), false, false, -1, 1)
				.getPreferredSize().width + 8;
		final int width = Math.max(getRowHeight() + 12, headerWidth);
		viewColumn.setMinWidth(width);
		viewColumn.setMaxWidth(width);
		viewColumn.setPreferredWidth(width);
	}

	@Override
	public int[] getSelectedValues() {
		final int[] rows = getSelectedRows();
		final int[] result = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			result[i] = convertRowIndexToModel(rows[i]);
		}
		return result;
	}
}
