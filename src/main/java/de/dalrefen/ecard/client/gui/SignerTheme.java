/*
 * Holds the program's shared colours and the focused and unfocused text-field borders. apply
 * rescales every default font in the UIManager to the chosen size and also sets the table row
 * height and the tooltip border.
 */
package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.gui.view.component.CurvedBorder;

import java.awt.Color;
import java.awt.Font;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.FontUIResource;

/**
 * Colours, borders and fonts of the program's look.
 */
public final class SignerTheme {

	public static final Color COLOR_RED = new Color(0xC0, 0x00, 0x00);

	public static final Color COLOR_FOCUS = new Color(0x1E, 0x5A, 0xA0);

	public static final Color COLOR_BORDER = new Color(0xA0, 0xA0, 0xA0);

	public static final Border TEXTFIELD_FOCUSED = BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(COLOR_FOCUS, 2), BorderFactory.createEmptyBorder(1, 2, 1, 2));

	public static final Border TEXTFIELD_FOCUSLESS = BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(COLOR_BORDER, 1), BorderFactory.createEmptyBorder(2, 3, 2, 3));

	private SignerTheme() {
	}

	/**
	 * Puts the fonts of the given size into the UIManager defaults, so that components created
	 * or updated afterwards use them.
	 */
	static void apply(final FontSize fontSize) {
		final Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			final Object key = keys.nextElement();
			final Object value = UIManager.get(key);
			// Only FontUIResource values are replaced: family and style stay, only the size
			// changes. Wrapping the result again as a FontUIResource keeps it marked as a default,
			// so the next apply finds it.
			if (value instanceof FontUIResource) {
				final Font font = (Font) value;
				UIManager.put(key, new FontUIResource(font.deriveFont((float) fontSize.getTextSize())));
			}
		}
		// The row height is the header size plus 4 pixels; a header size of 16 gives rows of 20.
		UIManager.put("Table.rowHeight", fontSize.getHeaderSize() + 4);
		UIManager.put("ToolTip.border", new CurvedBorder(COLOR_BORDER, 1));
	}
}
