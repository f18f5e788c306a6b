package de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf;

import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.SignatureField;

import java.awt.Rectangle;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A signature field as shown on the page preview of the {@link AdvancedPDFDialog}: its rectangle in
 * preview pixels (origin top left of the shown, rotated page) and its {@link SignatureField} in PDF
 * points (lower left corner relative to the crop box of the unrotated page). This is the one place
 * where preview pixels and PDF points are converted.
 */
class VisibleSignatureField {

	private static final Logger LOG = LogManager.getLogger(VisibleSignatureField.class);

	/** Name, page and signable flag; for a field of the document also its exact geometry. */
	private final SignatureField signatureField;
	/** true for a field of the document, false for a field drawn in the dialog. */
	private final boolean fromPDF;
	/** The field on the preview, in pixels. */
	private Rectangle rect;
	/** Width and height of the shown crop box in pixels, as the preview shows it (rotated). */
	private int cropBoxWidth;
	private int cropBoxHeight;
	/** Rotation of the page in degrees. */
	private int rotation;

	private VisibleSignatureField(SignatureField signatureField, boolean fromPDF, PdfImagePanel panel) {
		this.signatureField = signatureField;
		this.fromPDF = fromPDF;
		readPage(panel);
	}

	/**
	 * A field drawn on the preview: the position and size of the given field are preview pixels.
	 */
	static VisibleSignatureField createFieldFromPanel(SignatureField pixelField, PdfImagePanel panel) {
		VisibleSignatureField field = new VisibleSignatureField(pixelField, false, panel);
		field.rect = new Rectangle(Math.round(pixelField.getX()), Math.round(pixelField.getY()),
				Math.round(pixelField.getWidth()), Math.round(pixelField.getHeight()));
		LOG.trace("neues Signaturfeld {} : {}", pixelField.getFieldName(), field.getSignatureField());
		return field;
	}

	/**
	 * A field of the document: the position and size of the given field are PDF points.
	 */
	static VisibleSignatureField createFieldFromPDF(SignatureField pdfField, PdfImagePanel panel) {
		VisibleSignatureField field = new VisibleSignatureField(pdfField, true, panel);
		field.rect = field.toPixels(pdfField);
		return field;
	}

	private void readPage(PdfImagePanel panel) {
		cropBoxWidth = panel.cropBoxWidth;
		cropBoxHeight = panel.cropBoxHeight;
		rotation = panel.getRotation();
	}

	private boolean isQuarterTurn() {
		return rotation == 90 || rotation == 270;
	}

	/** Width of the unrotated page in pixels. */
	private int pageWidth() {
		return isQuarterTurn() ? cropBoxHeight : cropBoxWidth;
	}

	/** Height of the unrotated page in pixels. */
	private int pageHeight() {
		return isQuarterTurn() ? cropBoxWidth : cropBoxHeight;
	}

	/**
	 * The field in PDF points. A field of the document is returned as read; for a field drawn in the
	 * dialog a new SignatureField is computed from the preview rectangle on every call, so the
	 * rectangle stays the only state of such a field.
	 */
	SignatureField getSignatureField() {
		if (fromPDF) {
			return signatureField;
		}
		int x;
		int y;
		int width;
		int height;
		// preview (u to the right, v down, rotated page) to unrotated page pixels (x to the right,
		// y up from the lower left corner)
		switch (rotation) {
		case 90:
			x = rect.y;
			y = rect.x;
			width = rect.height;
			height = rect.width;
			break;
		case 180:
			x = pageWidth() - rect.x - rect.width;
			y = rect.y;
			width = rect.width;
			height = rect.height;
			break;
		case 270:
			x = pageWidth() - rect.y - rect.height;
			y = pageHeight() - rect.x - rect.width;
			width = rect.height;
			height = rect.width;
			break;
		default:
			x = rect.x;
			y = pageHeight() - rect.y - rect.height;
			width = rect.width;
			height = rect.height;
			break;
		}
		SignatureField pdfField = new SignatureField(PdfImagePanel.unscaled(x), PdfImagePanel.unscaled(y),
				PdfImagePanel.unscaled(width), PdfImagePanel.unscaled(height));
		pdfField.setFieldName(signatureField.getFieldName());
		pdfField.setPageNo(signatureField.getPageNo());
		pdfField.setUsableForSigning(signatureField.isUsableForSigning());
		return pdfField;
	}

	/** The inverse of {@link #getSignatureField()}: a field in PDF points as preview rectangle. */
	private Rectangle toPixels(SignatureField pdfField) {
		int x = PdfImagePanel.scaled(pdfField.getX());
		int y = PdfImagePanel.scaled(pdfField.getY());
		int width = PdfImagePanel.scaled(pdfField.getWidth());
		int height = PdfImagePanel.scaled(pdfField.getHeight());
		switch (rotation) {
		case 90:
			return new Rectangle(y, x, height, width);
		case 180:
			return new Rectangle(pageWidth() - x - width, y, width, height);
		case 270:
			return new Rectangle(pageHeight() - y - height, pageWidth() - x - width, height, width);
		default:
			return new Rectangle(x, pageHeight() - y - height, width, height);
		}
	}

	int getX() {
		return rect.x;
	}

	int getY() {
		return rect.y;
	}

	int getWidth() {
		return rect.width;
	}

	int getHeight() {
		return rect.height;
	}

	/** @param width in preview pixels */
	void setWidth(int width) {
		rect.width = width;
	}

	/** @param height in preview pixels */
	void setHeight(int height) {
		rect.height = height;
	}

	/** A copy of the preview rectangle; changes reach the field only through changeDimension. */
	Rectangle getRect() {
		return new Rectangle(rect);
	}

	boolean isSignatureFieldPosition(int x, int y) {
		return rect.contains(x, y);
	}

	/**
	 * Moves or resizes the field to the given preview rectangle of the panel that shows its page.
	 */
	void changeDimension(Rectangle rectangle, PdfImagePanel panel) {
		readPage(panel);
		rect = new Rectangle(rectangle);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof VisibleSignatureField)) {
			return false;
		}
		VisibleSignatureField other = (VisibleSignatureField) o;
		return signatureField.getPageNo() == other.signatureField.getPageNo()
				&& Objects.equals(signatureField.getFieldName(), other.signatureField.getFieldName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(signatureField.getFieldName(), signatureField.getPageNo());
	}
}
