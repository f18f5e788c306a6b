package de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf;

import de.dalrefen.ecard.client.Messages;

import javax.swing.table.DefaultTableModel;

/**
 * Table of the signature fields in the {@link AdvancedPDFDialog}: whether the field is chosen, its
 * name and its page (1 is the first page). The dialog fills and ticks the rows itself; the user
 * cannot edit them.
 */
class SignatureFieldDataModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	private static final Class<?>[] COLUMN_CLASSES = { Boolean.class, String.class, Integer.class };

	SignatureFieldDataModel() {
		super(new Object[] { Messages.getString("dialog.pdf.signaturefields.column.selected"),
				Messages.getString("dialog.pdf.signaturefields.column.name"),
				Messages.getString("dialog.pdf.signaturefields.column.page") }, 0);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return COLUMN_CLASSES[columnIndex];
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
