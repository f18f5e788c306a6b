package de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Glass pane of the {@link AdvancedPDFDialog}: while a new signature field is dragged from the
 * shapes onto the page, it shows the field's preview image centred on the mouse. It has no mouse
 * listeners, so all mouse events still reach the components below.
 */
class PDFGlassPane extends JComponent {

	private static final long serialVersionUID = 1L;

	private transient BufferedImage image;
	/** Mouse position on the screen. */
	private Point location;

	PDFGlassPane() {
		setOpaque(false);
		setVisible(false);
	}

	/**
	 * Shows the image centred on the given point.
	 *
	 * @param screenLocation mouse position on the screen
	 */
	void showIt(BufferedImage image, Point screenLocation) {
		this.image = image;
		this.location = new Point(screenLocation);
		setVisible(true);
		repaint();
	}

	/**
	 * @param screenLocation new mouse position on the screen
	 */
	void moveIt(Point screenLocation) {
		this.location = new Point(screenLocation);
		repaint();
	}

	void hideIt() {
		image = null;
		location = null;
		setVisible(false);
	}

	BufferedImage getImage() {
		return image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (image == null || location == null || !isShowing()) {
			return;
		}
		Point p = new Point(location);
		SwingUtilities.convertPointFromScreen(p, this);
		g.drawImage(image, p.x - image.getWidth() / 2, p.y - image.getHeight() / 2, null);
	}
}
