/*
 * A table whose model appends an empty last column holding a TableDeleteAction; the constructor
 * draws that column with TableDeleteActionRenderer, keeps it narrow and attaches a mouse listener.
 */
package de.dalrefen.ecard.client.gui.view.component.table;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * JTable that comes with an implicit delete action column at the right edge.
 *
 */
public class TableWithDelete extends JTable {
	
	private static final long serialVersionUID = 1L;
	private TableWithDeleteModel model;
	
	private TableDeleteActionRenderer renderer;
	
	private int columnCount = 0;
	
	/**
	 * Leaves the model, renderer and mouse listener unset.
	 */
	public TableWithDelete() {
		super();
	}
	
	public TableWithDelete(Object[][] data, Object[] columnNames){
		model = new TableWithDeleteModel(data, columnNames);
		
		renderer = new TableDeleteActionRenderer();
		setDefaultRenderer(TableDeleteAction.class, renderer);
		setModel(model);
		
		// Read after setModel, so the count includes the extra column added by the model; for
		// example, two data columns give 3, and the narrowed column is index 2.
		columnCount = getColumnCount();
		
		/* Narrow the trashcan column: */
		TableColumn garbageColumn = getColumnModel().getColumn(columnCount - 1);
		garbageColumn.setMaxWidth(28);
		garbageColumn.setMinWidth(20);
		
		addMouseListener(new TableDeleteActionMouseListener());

	}
}
