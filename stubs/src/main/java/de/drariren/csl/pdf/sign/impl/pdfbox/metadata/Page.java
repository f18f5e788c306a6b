/*
 * Stand-in for the maker's signature library (csl): one page of a PDF read by PDFMetaData, over
 * PDFBox 2.
 */
package de.drariren.csl.pdf.sign.impl.pdfbox.metadata;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;

/**
 * A page: boxes, rotation, signature fields and a rendered image.
 */
public class Page {

	private final PDFMetaData metaData;
	private final int index;

	Page(PDFMetaData metaData, int index) {
		this.metaData = metaData;
		this.index = index;
	}

	private PDPage page() {
		return metaData.getDocument().getPage(index);
	}

	/**
	 * @return the page number, 1 for the first page
	 */
	public int getPageNo() {
		return index + 1;
	}

	/**
	 * @return the page rotation in degrees: 0, 90, 180 or 270 (clockwise)
	 */
	public int getRotation() {
		return ((page().getRotation() % 360) + 360) % 360;
	}

	public Rectangle getCropBox() {
		return toRectangle(page().getCropBox());
	}

	public Rectangle getMediaBox() {
		return toRectangle(page().getMediaBox());
	}

	private static Rectangle toRectangle(PDRectangle box) {
		return box == null ? null : new Rectangle(box.getWidth(), box.getHeight());
	}

	/**
	 * Renders the crop box of the page, rotated as displayed.
	 *
	 * @param scale 1 gives 72 pixels per inch
	 */
	public BufferedImage generatePage(ImageType imageType, float scale) throws IOException {
		return metaData.getRenderer().renderImage(index, scale, imageType);
	}

	/**
	 * @return the signature fields with a widget on this page, as the document holds them now
	 */
	public List<SignatureField> getSignatureFields() {
		return metaData.getSignatureFields(index);
	}

	@Override
	public String toString() {
		return "page " + getPageNo();
	}
}
