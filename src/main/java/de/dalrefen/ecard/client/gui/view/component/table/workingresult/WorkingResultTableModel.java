package de.dalrefen.ecard.client.gui.view.component.table.workingresult;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * Rows of result (column 0: source and state), result files (column 1) and show action
 * (column 2).
 */
public class WorkingResultTableModel extends DefaultTableModel implements WorkingResultTableModelI {

	private static final long serialVersionUID = 1L;

	public WorkingResultTableModel() {
		super(columnNames(), 0);
	}

	private static Object[] columnNames() {
		return new Object[] { Messages.getString("table.workingresult.header.source"),
				Messages.getString("table.workingresult.header.result"),
				Messages.getString("table.workingresult.header.view") };
	}

	@Override
	public void setDataVector(final WorkingResult[] results) {
		final List<Object[]> rows = new ArrayList<>();
		if (results != null) {
			for (final WorkingResult result : results) {
				rows.add(new Object[] { result, new ArrayList<>(result.getResult()),
						new ViewFilesAction(result.getProcessFile()) });
			}
		}
		setDataVector(rows.toArray(new Object[0][]), columnNames());
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		switch (columnIndex) {
		case 0:
			return WorkingResult.class;
		case 1:
			return List.class;
		default:
			return ViewFilesAction.class;
		}
	}

	/**
	 * Only the show column counts as editable, so its icon is drawn enabled; the table never opens
	 * an editor.
	 */
	@Override
	public boolean isCellEditable(final int row, final int column) {
		return column == 2;
	}
}
