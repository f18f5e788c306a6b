/*
 * Renders column 0 of the result table, whose cells hold WorkingResult objects: the text is the
 * process file's name, or else the source file, with an icon and tooltip picked by the current
 * state.
 */
package de.dalrefen.ecard.client.gui.view.component.table.workingresult;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.gui.IconScalingUtils;
import de.dalrefen.ecard.client.gui.MultiLineTooltips;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the source file of a result with an icon and tooltip for its state.
 */
public class WorkingResultRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		// Passing null keeps Swing's colours, selection and focus but sets no text; icon and
		// tooltip are cleared because one component draws every cell.
		super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		setIcon(null);
		setToolTipText(null);
		if (value instanceof WorkingResult) {
			final WorkingResult result = (WorkingResult) value;
			if (result.getProcessFile() != null && result.getProcessFile().getFile() != null) {
				setText(result.getProcessFile().getFile().getName());
			} else {
				setText(String.valueOf(result.getSourceFile()));
			}
			if (result.getCurrentState() != null) {
				final String state = result.getCurrentState().toString().toLowerCase();
				// The state's lower-case text forms both message keys; the icon is the row height
				// minus 2 but at least 8, so a 20-pixel row gets an 18 by 18 icon.
				final int size = Math.max(8, table.getRowHeight() - 2);
				setIcon(IconScalingUtils.createMultiResIcon("table.result." + state + ".icon", size, size));
				setToolTipText(MultiLineTooltips.wrapToolTip(Messages.getString("table.result." + state + ".tooltip")));
			}
		}
		return this;
	}
}
