package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.model.Document;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers for the look of the windows: theme, font size and dialog sizes.
 */
public final class GUIUtils {

	private static final Logger LOG = LogManager.getLogger(GUIUtils.class);

	private GUIUtils() {
	}

	/**
	 * Size for a file chooser: two thirds of the screen the parent is on, at least 600 x 400, and
	 * growing with the font size.
	 */
	public static Dimension createChooserDimension(final Component parent) {
		Rectangle screen;
		final GraphicsConfiguration gc = parent != null ? parent.getGraphicsConfiguration() : null;
		if (gc != null) {
			screen = gc.getBounds();
		} else if (!GraphicsEnvironment.isHeadless()) {
			screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		} else {
			screen = new Rectangle(0, 0, 1024, 768);
		}
		final float factor = currentFontSize().getTextSize() / (float) FontSize.SMALL.getTextSize();
		final int width = Math.min(screen.width * 2 / 3, Math.max(600, (int) (600 * factor)));
		final int height = Math.min(screen.height * 2 / 3, Math.max(400, (int) (400 * factor)));
		return new Dimension(width, height);
	}

	/**
	 * Applies the font size held by the Document to every open window.
	 */
	public static void updateFontSizeFromConfig() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(GUIUtils::updateFontSizeFromConfig);
			return;
		}
		setSignerThemeInUIManager();
		for (final Window window : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(window);
			if (window.isVisible()) {
				window.validate();
			}
		}
	}

	/**
	 * Puts the program's theme with the current font size into the UIManager.
	 */
	public static void setSignerThemeInUIManager() {
		final FontSize fontSize = currentFontSize();
		LOG.debug("theme with font size {}", fontSize);
		SignerTheme.apply(fontSize);
	}

	private static FontSize currentFontSize() {
		final FontSize fontSize = Document.getInstance().getFontSize();
		return fontSize != null ? fontSize : FontSize.SMALL;
	}
}
