/*
 * Stand-in for the maker's signature library (csl): where a visible PDF signature goes.
 */
package de.drariren.csl.pdf.sign;

import java.io.File;

/**
 * Position and size of a new visible signature. x and y are fractions (0..1) of the page's crop
 * box and give the upper left corner of the signature, y counted from the bottom. Width and height
 * are in centimetres. Page 1 is the first page; any other value is the last page. With an image
 * file the signature shows that image instead of the text.
 */
public class PDFVisualSignatureDetails {

	private Double positionX;
	private Double positionY;
	private Double signatureWidth;
	private Double signatureHeight;
	private int page = 1;
	private File imageFile;

	public Double getPositionX() {
		return positionX;
	}

	public void setPositionX(Double positionX) {
		this.positionX = positionX;
	}

	public Double getPositionY() {
		return positionY;
	}

	public void setPositionY(Double positionY) {
		this.positionY = positionY;
	}

	public Double getSignatureWidth() {
		return signatureWidth;
	}

	public void setSignatureWidth(Double signatureWidth) {
		this.signatureWidth = signatureWidth;
	}

	public Double getSignatureHeight() {
		return signatureHeight;
	}

	public void setSignatureHeight(Double signatureHeight) {
		this.signatureHeight = signatureHeight;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}
}
