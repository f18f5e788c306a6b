/*
 * Renders subsequent-process cells: in column 1 a SubsequentProcess is replaced by its
 * getProcess() value, and every other cell shows the value as given. The imported Swing renderer
 * turns the shown object into the label text.
 */
package de.dalrefen.ecard.client.gui.view.component.table.renderer;

import de.dalrefen.ecard.client.model.SubsequentProcess;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a subsequent process: its name in column 0, the program it runs in column 1.
 */
public class SubsequentProcessRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		Object shown = value;
		if (value instanceof SubsequentProcess && column == 1) {
			shown = ((SubsequentProcess) value).getProcess();
		}
		super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
		// The tooltip repeats that text, and a null value clears it.
		setToolTipText(shown != null ? shown.toString() : null);
		return this;
	}
}
