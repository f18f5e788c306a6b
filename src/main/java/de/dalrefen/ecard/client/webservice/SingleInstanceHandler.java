/*
 * SignerService fetches the implementation from Document with a cast and forwards each SOAP
 * operation to the matching request-object method, so whatever Document holds as its single
 * instance handler must implement this interface. Each process has two entry points: one that
 * takes a request object, and one that takes the same values as separate parameters named after
 * the fields of ProcessRequest and its subclasses.
 */
package de.dalrefen.ecard.client.webservice;

import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.FrameworkInstanceHandler;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.webservice.dynamic.DecryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.EncryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.SignRequest;
import de.dalrefen.ecard.client.webservice.dynamic.VerifyRequest;

/**
 * Requests a running instance takes from a second launch or from another program: fill the form
 * of a process with the given files and options and show it. Each method answers true if the
 * process is shown.
 */
public interface SingleInstanceHandler extends FrameworkInstanceHandler {

	/**
	 * serialnumber, signatureType, pdfSignatureType, advancedPDFReason and createTimestamp match
	 * fields of SignRequest; the other parameters match ProcessRequest.
	 */
	boolean sign(String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder,
			SignatureType signatureType, PDFSignatureType pdfSignatureType, String advancedPDFReason,
			BooleanTriState createTimestamp, ProcessPolicy processPolicy, String licenceXML, String configurationXML);

	boolean signRequest(SignRequest signRequest);

	boolean verify(String[] inputFile, TargetFolderType targetFolderType, String outputFolder,
			ProcessPolicy processPolicy, String licenceXML, String configurationXML);

	/**
	 * SignerService calls this only after VerifyProcessHelper.isLicensed() has returned true.
	 */
	boolean verifyRequest(VerifyRequest request);

	/**
	 * createZipArchiv carries the value that EncryptRequest holds as createZipArchivBeforeEncrypt.
	 */
	boolean encrypt(String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder,
			BooleanTriState createZipArchiv, ProcessPolicy processPolicy, String licenceXML, String configurationXML);

	boolean encryptRequest(EncryptRequest request);

	boolean decrypt(String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder,
			BooleanTriState extractZipArchiv, ProcessPolicy processPolicy, String licenceXML, String configurationXML);

	boolean decryptRequest(DecryptRequest request);
}
