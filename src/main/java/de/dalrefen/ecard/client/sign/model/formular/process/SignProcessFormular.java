package de.dalrefen.ecard.client.sign.model.formular.process;

import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.XMLSignatureType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectSignedFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectTargetFolderFormular;

/**
 * The form of the sign process: the files, the sign options, the key and the target folder of one
 * run. An option left null takes the value stored in the settings of its step.
 */
public interface SignProcessFormular extends ProcessFormular, SelectSignedFilesFormular, SelectTargetFolderFormular,
		SelectKeysFormular {

	/**
	 * Marks the form as being changed (e.g. filled by a request or worked on by the sign step).
	 * Each call must be followed by {@link #removeBlockRequest()}.
	 */
	void addBlockRequest();

	void removeBlockRequest();

	void removeAllFiles();

	SignatureType getSignatureType();

	void setSignatureType(SignatureType signatureType);

	PDFSignatureType getPDFSignatureType();

	void setPDFSignatureType(PDFSignatureType pdfSignatureType);

	XMLSignatureType getXMLSignatureType();

	void setXMLSignatureType(XMLSignatureType xmlSignatureType);

	String getPDFSignatureReason();

	void setPDFSignatureReason(String reason);

	String getPDFSignatureLocation();

	void setPDFSignatureLocation(String location);

	/**
	 * @return whether a signature timestamp is added; null takes the setting of the options step
	 */
	Boolean createTimestamp();

	void createTimestamp(Boolean createTimestamp);

	void setSerialnumber(String serialnumber);
}
