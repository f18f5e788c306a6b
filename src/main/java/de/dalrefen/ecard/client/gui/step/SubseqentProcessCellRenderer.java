package de.dalrefen.ecard.client.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.RootProcessName;
import de.dalrefen.ecard.client.model.ProcessSubsequentProcess;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a subsequent process in the combo box of a working step: a following process by its
 * display name, "no subsequent process" for the root entry, any other by its text.
 */
public class SubseqentProcessCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
			final boolean isSelected, final boolean cellHasFocus) {
		Object shown = value;
		if (value instanceof ProcessSubsequentProcess) {
			final ProcessSubsequentProcess process = (ProcessSubsequentProcess) value;
			if (RootProcessName.getInstance().equals(process.getProcessName())) {
				shown = Messages.getString("subsequentprocess.none");
			} else {
				shown = process.getProcessName().getDisplayName();
			}
		}
		return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
	}
}
