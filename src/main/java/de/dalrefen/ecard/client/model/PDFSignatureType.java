package de.dalrefen.ecard.client.model;

/**
 * How PDF files are signed: inside the PDF or as a separate CMS signature.
 */
public enum PDFSignatureType {
	useDefault,
	pdfInline,
	pdfDetached
}
