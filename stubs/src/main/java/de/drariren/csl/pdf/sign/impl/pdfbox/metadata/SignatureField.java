/*
 * Stand-in for the maker's signature library (csl): a signature field of a PDF page.
 */
package de.drariren.csl.pdf.sign.impl.pdfbox.metadata;

import java.util.Objects;

/**
 * A signature field. As read from and written to {@link PDFMetaData}, x and y are the lower left
 * corner of the field, in PDF points relative to the lower left corner of the page's crop box, in
 * the unrotated page; width and height are in PDF points. The page number is 1-based. Fields are
 * equal when name and page are equal.
 */
public class SignatureField {

	private final float x;
	private final float y;
	private float width;
	private float height;
	private int pageNo;
	private String fieldName;
	private boolean usableForSigning;

	public SignatureField(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * @return true when the field holds no signature yet
	 */
	public boolean isUsableForSigning() {
		return usableForSigning;
	}

	public void setUsableForSigning(boolean usableForSigning) {
		this.usableForSigning = usableForSigning;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SignatureField)) {
			return false;
		}
		SignatureField other = (SignatureField) o;
		return pageNo == other.pageNo && Objects.equals(fieldName, other.fieldName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldName, pageNo);
	}

	@Override
	public String toString() {
		return fieldName + " (page " + pageNo + ": " + x + "," + y + " " + width + "x" + height + ")";
	}
}
