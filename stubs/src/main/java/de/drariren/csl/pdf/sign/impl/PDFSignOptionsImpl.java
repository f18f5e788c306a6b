/*
 * Stand-in for the maker's signature library (csl): options of a PDF (PAdES) signature.
 */
package de.drariren.csl.pdf.sign.impl;

import de.drariren.csl.pdf.sign.PDFVisualSignatureDetails;

/**
 * Reason, location, the field to fill or the place of a new visible signature. Without field name
 * and visual details the signature is invisible.
 */
public class PDFSignOptionsImpl {

	private PDFVisualSignatureDetails visualSignatureDetails;
	private String signerReason;
	private String signerLocation;
	private String signatureFieldName;

	public PDFVisualSignatureDetails getVisualSignatureDetails() {
		return visualSignatureDetails;
	}

	public void setVisualSignatureDetails(PDFVisualSignatureDetails visualSignatureDetails) {
		this.visualSignatureDetails = visualSignatureDetails;
	}

	public String getSignerReason() {
		return signerReason;
	}

	public void setSignerReason(String signerReason) {
		this.signerReason = signerReason;
	}

	public String getSignerLocation() {
		return signerLocation;
	}

	public void setSignerLocation(String signerLocation) {
		this.signerLocation = signerLocation;
	}

	/**
	 * @return the name (partial or fully qualified) of an empty signature field to fill, or null
	 */
	public String getSignatureFieldName() {
		return signatureFieldName;
	}

	public void setSignatureFieldName(String signatureFieldName) {
		this.signatureFieldName = signatureFieldName;
	}
}
