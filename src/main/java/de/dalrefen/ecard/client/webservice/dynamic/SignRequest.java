/*
 * Carries the sign options on top of the common request fields, and JAXB reads and writes them
 * through the fields themselves. JAXB builds the object with the no-argument constructor, so each
 * initializer below stays in place when the XML omits that element. A missing option therefore
 * reads as useDefault or as an empty string, not as null.
 */
package de.dalrefen.ecard.client.webservice.dynamic;

import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.XMLSignatureType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A request to sign the given files, with the key of the card with the given serial number and the
 * signature options given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignRequest extends ProcessRequest {

	/**
	 * This field has no initializer and no setter, so it stays null unless the unmarshalled XML
	 * supplies it.
	 */
	private String serialnumber;
	private SignatureType signatureType = SignatureType.useDefault;
	private PDFSignatureType pdfSignatureType = PDFSignatureType.useDefault;
	private String advancedPDFReason = "";
	/**
	 * Like serialnumber and xmlSignatureType, this field has a getter but no setter, so in Java
	 * code only JAXB field access can fill it.
	 */
	private String advancedPDFLocation = "";
	private XMLSignatureType xmlSignatureType = XMLSignatureType.useDefault;
	private BooleanTriState createTimestamp = BooleanTriState.useDefault;

	public String getSerialnumber() {
		return serialnumber;
	}

	public SignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public PDFSignatureType getPdfSignatureType() {
		return pdfSignatureType;
	}

	public void setPdfSignatureType(PDFSignatureType pdfSignatureType) {
		this.pdfSignatureType = pdfSignatureType;
	}

	public String getAdvancedPDFReason() {
		return advancedPDFReason;
	}

	public void setAdvancedPDFReason(String advancedPDFReason) {
		this.advancedPDFReason = advancedPDFReason;
	}

	public String getAdvancedPDFLocation() {
		return advancedPDFLocation;
	}

	public XMLSignatureType getXmlSignatureType() {
		return xmlSignatureType;
	}

	public BooleanTriState getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(BooleanTriState createTimestamp) {
		this.createTimestamp = createTimestamp;
	}
}
