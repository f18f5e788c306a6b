/*
 * Opens the file viewer when a table cell holding a ViewFilesAction is clicked; clicks on other
 * tables, models or columns are ignored, and the other mouse events do nothing.
 */
package de.dalrefen.ecard.client.gui.view.component.table;

import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.model.Document;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ViewFileTableMouseListener implements MouseListener {
	/**
	 * Handle mouse click
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Null events, sources other than a JTable and models that are not a DefaultTableModel end
		// the handling early.
		if(e == null) {
			return;
		}
		if(!(e.getSource() instanceof JTable)) {
			return;
		}
		if(!(((JTable)e.getSource()).getModel() instanceof DefaultTableModel)) {
			return;
		}

		JTable table = (JTable)e.getSource();

		int column = table.columnAtPoint(e.getPoint());

		// The class of the clicked column, not the cell value, decides whether the click counts.
		if(!(table.getColumnClass(column).equals(ViewFilesAction.class))){
			return;
		}

		int row = table.rowAtPoint(e.getPoint());

		showFiles((ViewFilesAction)table.getValueAt(row, column));
	}

	/**
	 * Show viewer for single file or table of files
	 *
	 * @param viewfiles action dispatching the display of a list of files
	 */
	private void showFiles(ViewFilesAction viewfiles) {
		// The show-file action from the document's action factory is invoked immediately with a
		// null event.
		Document.getInstance().getActionFactory().createShowFileAction(viewfiles).actionPerformed(null);
	}


	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
}
