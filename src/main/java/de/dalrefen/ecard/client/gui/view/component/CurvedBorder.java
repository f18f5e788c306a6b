package de.dalrefen.ecard.client.gui.view.component;

import de.dalrefen.ecard.client.gui.SignerTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Border with rounded corners. The empty and the focused border have the same insets, so a
 * component does not move when it gains the focus.
 */
public class CurvedBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private static final int ARC = 8;

	private static final int INSET = 3;

	/** Takes the room of a border and draws nothing. */
	public static final Border EMPTY_BORDER = new CurvedBorder(null, 2);

	/** Drawn around the component that has the focus. */
	public static final Border FOCUSED_BORDER = new CurvedBorder(SignerTheme.COLOR_FOCUS, 2);

	private final Color color;

	private final int thickness;

	public CurvedBorder(final Color color, final int thickness) {
		this.color = color;
		this.thickness = thickness;
	}

	/** A thin grey border. */
	public static Border createDefault() {
		return new CurvedBorder(SignerTheme.COLOR_BORDER, 1);
	}

	/** A thick border in the focus colour. */
	public static Border createFocused() {
		return new CurvedBorder(SignerTheme.COLOR_FOCUS, 2);
	}

	@Override
	public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width,
			final int height) {
		if (color == null) {
			return;
		}
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(thickness));
		final int offset = thickness / 2;
		g2.drawRoundRect(x + offset, y + offset, width - thickness, height - thickness, ARC, ARC);
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(final Component c) {
		return new Insets(INSET, INSET, INSET, INSET);
	}

	@Override
	public Insets getBorderInsets(final Component c, final Insets insets) {
		insets.set(INSET, INSET, INSET, INSET);
		return insets;
	}
}
