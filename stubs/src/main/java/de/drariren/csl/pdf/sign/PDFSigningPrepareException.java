/*
 * Stand-in for the maker's signature library (csl): a PDF could not be prepared for signing.
 */
package de.drariren.csl.pdf.sign;

import de.drariren.csl.uom.CoreException;

/**
 * Failure while preparing a PDF signature, with its reason code.
 */
public class PDFSigningPrepareException extends CoreException {

	private static final long serialVersionUID = 1L;

	private final PDFSignMessageCode messageCode;

	public PDFSigningPrepareException(PDFSignMessageCode messageCode, String message) {
		super(message);
		this.messageCode = messageCode;
	}

	public PDFSignMessageCode getMessageCode() {
		return messageCode;
	}
}
