package de.dalrefen.ecard.client.gui.view.component.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * This is the model for the "table with a delete action column" component.
 *
 */
public class TableWithDeleteModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;

	/**
	 * One shared action object serves every row of the last column and carries no row data.
	 */
	private transient TableDeleteAction deleteAction;

	/******************************************************************************
	 * INIT CODE
	 */

	public TableWithDeleteModel() {
		super();
		// init appends an unnamed column after the data columns. The delete column is therefore
		// always last, and the column count is one more than the names given.
		init();
	}

	public TableWithDeleteModel(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
		init();
	}

	public TableWithDeleteModel(@SuppressWarnings("rawtypes") Vector data, Vector<Object> columnsName) {
		super(data, columnsName);
		init();
	}

	/******************************************************************************
	 * The model's request ignore methods, such as isCellEditable, are used to
	 * redirect the GUI to use the renderer directly as an editor.
	 * Hence, the rest of the table should not be editable.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return (column == getColumnCount() - 1);
	}

	/******************************************************************************
	 * A table model cannot derive from abstract table model more than once.
	 * Hence, the "ignore" functionality is simulated by putting the action
	 * in a dedicated object and using that on the last column.
	 *
	 * @see #deleteAction
	 */
	@SuppressWarnings("javadoc")
	@Override
	public Object getValueAt(int row, int column) {
		// Whatever the data holds in the last column is hidden behind deleteAction. Together with
		// getColumnClass this makes the table use the delete renderer there.
		if (column == super.getColumnCount() - 1) {
			return deleteAction;
		}
		return super.getValueAt(row, column);
	}

	/******************************************************************************
	 * OWN USEFUL METHODS
	 */

	private void init() {
		this.deleteAction = new TableDeleteAction();
		this.addColumn("");
	}

	@Override
	public Class<?> getColumnClass(int column) {
		if (column == super.getColumnCount() - 1) {
			return TableDeleteAction.class;
		}
		return super.getColumnClass(column);
	}

}
