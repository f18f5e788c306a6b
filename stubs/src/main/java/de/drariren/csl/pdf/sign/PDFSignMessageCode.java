/*
 * Stand-in for the maker's signature library (csl): reasons why a PDF cannot be prepared for
 * signing.
 */
package de.drariren.csl.pdf.sign;

/**
 * Message codes of {@link PDFSigningPrepareException}.
 */
public enum PDFSignMessageCode {
	/** The visible signature does not fit on the page. */
	PDF_NOT_ENOUGH_SPACE_FOR_VIS_SIG,
	/** The named signature field does not exist. */
	PDF_SIGNATURE_FIELD_NOT_FOUND,
	/** The named signature field is already signed. */
	PDF_SIGNATURE_FIELD_ALREADY_SIGNED
}
