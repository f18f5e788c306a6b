/*
 * Stand-in for the maker's signature library (csl): size of a PDF page box (crop box, media box),
 * in PDF points.
 */
package de.drariren.csl.pdf.sign.impl.pdfbox.metadata;

/**
 * Width and height of a page box, unrotated.
 */
public class Rectangle {

	private final float width;
	private final float height;

	public Rectangle(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
