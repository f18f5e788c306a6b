/*
 * Base table for file lists whose show column holds ViewFilesAction values, drawn by
 * ViewFilesActionCellRenderer. No cell can be edited. Subclasses call setColumnWidth after the
 * model is set, to pin the show column to a fixed width.
 */
package de.dalrefen.ecard.client.gui.view.component.table;

import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.gui.view.component.table.renderer.ViewFilesActionCellRenderer;

import java.util.EventObject;

import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Read-only table with a narrow column of show icons (for the file and result tables).
 */
public abstract class ViewFilesTable extends JTableWithFTKeys {

	private static final long serialVersionUID = 1L;

	private final int viewColumnIndex;

	protected ViewFilesTable(final TableModel model, final int selectionMode, final int viewColumnIndex) {
		super();
		this.viewColumnIndex = viewColumnIndex;
		setModel(model);
		setDefaultRenderer(ViewFilesAction.class, new ViewFilesActionCellRenderer());
		setSelectionMode(selectionMode);
		getTableHeader().setReorderingAllowed(false);
		setFillsViewportHeight(true);
		setShowGrid(false);
	}

	@Override
	public boolean editCellAt(final int row, final int column, final EventObject e) {
		// Always false, so no editor opens even in cells the model reports as editable.
		return false;
	}

	/**
	 * Fits the show column to its icon and header.
	 */
	public void setColumnWidth() {
		// If the column does not exist, nothing happens, which avoids an index exception.
		if (getColumnModel().getColumnCount() <= viewColumnIndex) {
			return;
		}
		final TableColumn viewColumn = getColumnModel().getColumn(viewColumnIndex);
		final int headerWidth = getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(this, viewColumn.getHeaderValue(), false, false, -1, viewColumnIndex)
				.getPreferredSize().width + 8;
		// The width is the larger of row height plus 12 and header width plus 8. For example, a
		// row height of 16 and a header text 40 wide give max(28, 48) = 48. Equal min, max and
		// preferred widths fix the column at that size.
		final int width = Math.max(getRowHeight() + 12, headerWidth);
		viewColumn.setMinWidth(width);
		viewColumn.setMaxWidth(width);
		viewColumn.setPreferredWidth(width);
	}
}
