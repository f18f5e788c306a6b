/*
 * Renders every delete cell as a centred trash-can icon with a tooltip and ignores the cell value.
 */
package de.dalrefen.ecard.client.gui.view.component.table;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.IconScalingUtils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the trash can in the delete column of a TableWithDelete.
 */
public class TableDeleteActionRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final String COMPONENT_KEY = "table.delete";

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		// A null value is passed, so no text is shown; super still sets the colours for selection
		// and focus.
		super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		setHorizontalAlignment(JLabel.CENTER);
		// The icon is two pixels smaller than the row, but at least 8: a row height of 20 gives
		// 18, and a height of 6 gives 8.
		final int size = Math.max(8, table.getRowHeight() - 2);
		setIcon(IconScalingUtils.createMultiResIcon(COMPONENT_KEY + ".icon", size, size));
		setToolTipText(Messages.getString(COMPONENT_KEY + ".tooltip"));
		return this;
	}
}
