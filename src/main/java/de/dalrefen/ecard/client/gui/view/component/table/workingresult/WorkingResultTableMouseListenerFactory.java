/*
 * Each listener is bound to one view and one process name. It reads row data from the table model
 * by model index, so it relies on the WorkingResultTableModel layout: files in column 1 and the
 * ViewFilesAction in the last column.
 */
package de.dalrefen.ecard.client.gui.view.component.table.workingresult;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.gui.step.WorkingStepView;
import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.model.Document;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Builds the mouse listener of a result table: a click on the show icon or a double click on a
 * row shows the result, a successful show marks it seen; the right button opens the process's
 * pop-up menu for the first result file.
 */
public final class WorkingResultTableMouseListenerFactory {

	private WorkingResultTableMouseListenerFactory() {
	}

	public static MouseListener createWorkingResultTableMouseListener(final WorkingStepView view,
			final ProcessName processName) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (!(e.getSource() instanceof JTable)) {
					return;
				}
				final JTable table = (JTable) e.getSource();
				final int row = table.rowAtPoint(e.getPoint());
				final int column = table.columnAtPoint(e.getPoint());
				if (row < 0 || column < 0) {
					return;
				}
				// Converting to model indexes keeps the lookups right when the table is sorted or
				// its columns are moved; the view row is still used to select the row for the
				// pop-up.
				final int modelRow = table.convertRowIndexToModel(row);
				final int modelColumn = table.convertColumnIndexToModel(column);
				// Right-button clicks go to the pop-up before any click-count test.
				if (e.isMetaDown()) {
					showPopUp(table, row, modelRow, e);
					return;
				}
				// The column is told by its model class; a double click on the icon column is
				// rejected, so the second click does not trigger the show a second time.
				final boolean iconClick = e.getClickCount() == 1
						&& ViewFilesAction.class.equals(table.getModel().getColumnClass(modelColumn));
				final boolean doubleClick = e.getClickCount() == 2
						&& !ViewFilesAction.class.equals(table.getModel().getColumnClass(modelColumn));
				if (!iconClick && !doubleClick) {
					return;
				}
				final Object value = table.getModel().getValueAt(modelRow, table.getModel().getColumnCount() - 1);
				if (!(value instanceof ViewFilesAction) || ((ViewFilesAction) value).getFiles().isEmpty()) {
					return;
				}
				final ViewFilesAction viewFilesAction = (ViewFilesAction) value;
				// actionPerformed runs directly with a null event; isShowSuccess is read after it
				// returns, and only a successful show refreshes the row.
				Document.getInstance().getActionFactory().createShowFileAction(viewFilesAction).actionPerformed(null);
				if (viewFilesAction.isShowSuccess()) {
					view.refreshTable(modelRow);
				}
			}

			private void showPopUp(final JTable table, final int row, final int modelRow, final MouseEvent e) {
				final Object files = table.getModel().getValueAt(modelRow, 1);
				// Without a non-empty list whose first item is a File, no menu is offered.
				if (!(files instanceof List) || ((List<?>) files).isEmpty()
						|| !(((List<?>) files).get(0) instanceof File)) {
					return;
				}
				final ProcessI process = Document.getInstance().getProcessFactory().getProcess(processName);
				if (process == null) {
					return;
				}
				final JPopupMenu menu = process.getPopUpMenu(table, (File) ((List<?>) files).get(0));
				if (menu != null) {
					// The clicked row is selected so that the selection matches the row the menu
					// belongs to.
					table.getSelectionModel().setSelectionInterval(row, row);
					menu.show(table, e.getX(), e.getY());
				}
			}
		};
	}
}
