/*
 * Keeps a list of ViewableProcessFile alongside the table rows, so each row index maps to the file
 * shown in that row. setDataVector(Object[]) rebuilds both from an array and skips anything that
 * is not a ViewableProcessFile. getProcessFileAt reads back through the list.
 */
package de.dalrefen.ecard.client.gui.view.component.table.processfile;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.model.ViewableProcessFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * Rows of file (column 0) and show action (column 1) for each ViewableProcessFile.
 */
public class ProcessFileTableModel extends DefaultTableModel implements ProcessFileTableModelI {

	private static final long serialVersionUID = 1L;

	private final transient List<ViewableProcessFile> files = new ArrayList<>();

	public ProcessFileTableModel() {
		super(new Object[] { Messages.getString("table.processfile.header.file"),
				Messages.getString("table.processfile.header.view") }, 0);
	}

	@Override
	public void setDataVector(final Object[] data) {
		// Clearing first stops old files from staying in the list. A null array gives an empty
		// table.
		files.clear();
		final List<Object[]> rows = new ArrayList<>();
		if (data != null) {
			for (final Object object : data) {
				if (object instanceof ViewableProcessFile) {
					final ViewableProcessFile file = (ViewableProcessFile) object;
					files.add(file);
					rows.add(new Object[] { file.getFile(), new ViewFilesAction(file) });
				}
			}
		}
		// The headers are passed again because this setDataVector replaces the column identifiers
		// along with the rows.
		setDataVector(rows.toArray(new Object[0][]), new Object[] { Messages.getString("table.processfile.header.file"),
				Messages.getString("table.processfile.header.view") });
	}

	@Override
	public ViewableProcessFile getProcessFileAt(final int row) {
		// An index out of range, such as -1 when nothing is selected, returns null instead of
		// throwing.
		if (row < 0 || row >= files.size()) {
			return null;
		}
		return files.get(row);
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		// Every column other than 0 reports ViewFilesAction, so the table uses the show renderer
		// for it.
		return columnIndex == 0 ? File.class : ViewFilesAction.class;
	}

	/**
	 * Only the show column counts as editable, so its icon is drawn enabled; the table never opens
	 * an editor in it.
	 */
	@Override
	public boolean isCellEditable(final int row, final int column) {
		return column == 1;
	}
}
