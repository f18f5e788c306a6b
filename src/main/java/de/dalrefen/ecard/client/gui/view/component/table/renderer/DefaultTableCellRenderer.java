package de.dalrefen.ecard.client.gui.view.component.table.renderer;

/**
 * Base of the renderers in this package: colours, selection and focus as in Swing's default
 * renderer, but the cell value does not overwrite the text and icon the subclass has set.
 */
public class DefaultTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setValue(final Object value) {
		// text and icon are set by the subclass before super.getTableCellRendererComponent
	}
}
