/*
 * Listens for clicks on a JTable. When a click lands in a column whose class is TableDeleteAction,
 * it removes that row from a DefaultTableModel.
 */
package de.dalrefen.ecard.client.gui.view.component.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Removes the row whose trash can was clicked.
 */
public class TableDeleteActionMouseListener extends MouseAdapter {

	@Override
	public void mouseClicked(final MouseEvent e) {
		if (!(e.getSource() instanceof JTable)) {
			return;
		}
		final JTable table = (JTable) e.getSource();
		final int column = table.columnAtPoint(e.getPoint());
		final int row = table.rowAtPoint(e.getPoint());
		if (row < 0 || column < 0 || !TableDeleteAction.class.equals(table.getColumnClass(column))) {
			return;
		}
		if (table.isEditing()) {
			// An open edit is cancelled first, so the editor does not stay over or write into the
			// removed row.
			table.getCellEditor().cancelCellEditing();
		}
		// The view row is converted to a model index, so the correct row is removed when the view
		// order differs from the model.
		if (table.getModel() instanceof DefaultTableModel) {
			((DefaultTableModel) table.getModel()).removeRow(table.convertRowIndexToModel(row));
		}
	}
}
