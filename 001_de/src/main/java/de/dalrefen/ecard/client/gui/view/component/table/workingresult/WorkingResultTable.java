package de.dalrefen.ecard.client.gui.view.component.table.workingresult;

import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.gui.view.component.table.JTableWithFTKeys;
import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.gui.view.component.table.renderer.TableFileRenderer;
import de.dalrefen.ecard.client.gui.view.component.table.renderer.ViewFilesActionCellRenderer;

import java.util.EventObject;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

/**
 * Table of the results of a working step: source, result files and a show icon.
 */
public class WorkingResultTable extends JTableWithFTKeys implements WorkingResultTableI {

	private static final long serialVersionUID = 1L;

	public WorkingResultTable() {
		super();
		setModel(new WorkingResultTableModel());
		setDefaultRenderer(WorkingResult.class, new WorkingResultRenderer());
		setDefaultRenderer(List.class, new TableFileRenderer());
		setDefaultRenderer(ViewFilesAction.class, new ViewFilesActionCellRenderer());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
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
		if (getColumnModel().getColumnCount() < 3) {
			return;
		}
		final TableColumn viewColumn = getColumnModel().getColumn(2);
		final int headerWidth = getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(this, viewColumn.getHeaderValue(), false, false, -1, 2)
				.getPreferredSize().width + 8;
		final int width = Math.max(getRowHeight() + 12, headerWidth);
		viewColumn.setMinWidth(width);
		viewColumn.setMaxWidth(width);
		viewColumn.setPreferredWidth(width);
	}
}
