/*
 * Runs a signature or certificate validation for one source file and writes the outcome as a
 * protocol file. verify shows a wait window and builds a ValidationRequest from the signature file
 * and any detached content. It passes the request to the validate processor of the
 * SignerValidationProcessor singleton, then createProtocolFile lays the response out as PDF, XML
 * or HTML, works out an overall result, hashes the file and records it on the WorkingResult. For
 * .cer and .crt files the user picks the validation time in a dialog, and cancelling it aborts the
 * run. relaySettingIsValid checks the server setup and marks every working result as failed if it
 * is incomplete.
 */
package de.dalrefen.ecard.client.verify;

import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.gui.dialog.ConnectServerWaitWindow;
import de.dalrefen.ecard.client.gui.dialog.VerifyTimeDialog;
import de.dalrefen.ecard.client.gui.dialog.WaitWindow;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.PropertyHashedFile;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.ErrorObject;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyConfig;
import de.dalrefen.ecard.client.verify.model.formular.process.VerifyProcessFormular;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.VerifyProtocolType;
import de.drariren.csl.inspect.fo.InspectionSheetPDF;
import de.drariren.csl.inspect.html.InspectionSheetHTMLAccordeon;
import de.drariren.csl.request.ValidationOptions;
import de.drariren.csl.request.ValidationRequest;
import de.drariren.csl.server.CertificateValidationServer;
import de.drariren.csl.setup.validation.ValidationProcessorSetup;
import de.drariren.csl.sig_val_report.SignatureValidationReportOutput;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.impl.FileDocumentImpl;
import de.drariren.csl.uom.output.LayoutException;
import de.drariren.csl.uom.output.OutputPlugin;
import de.drariren.csl.uom.validate.ResultInterpreter;
import de.drariren.csl.uom.validate.ValidateProcessor;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.PAdESDocumentValidationResult;
import de.drariren.gcf.csl.report.AllSignaturesCheck;
import de.drariren.gcf.csl.report.WholeDocumentSignedCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VerifyFunction {

	private static final Logger LOG = LogManager.getLogger(VerifyFunction.class);
	
	/**
	 * All members are static, so the constructor throws to stop instances being made.
	 */
	private VerifyFunction() {
		throw new IllegalStateException("Utility class");
	}
	
	
	/**
	 * The state goes to WORKING, then to ABORTED or FINISHED. Exceptions from validation or layout
	 * propagate, and this method sets no other state for them. The finally block closes the wait
	 * window on every path, including the abort return.
	 */
	public static  void verify(VerifyProcessFormular verifyForm, WorkingResult workingResult, VerifyProtocolType protocolType) throws CoreException, IOException,LayoutException {
		workingResult.setCurrentState(WorkingResult.Status.WORKING);
		ConnectServerWaitWindow waitWindow = new ConnectServerWaitWindow(null);
		
		waitWindow.showWindow();
		try {
			File signatureFile = workingResult.getSourceFile().getAbsoluteFile();
			// This may be null, and getValidationRequest then builds the signed data from the
			// signature file alone.
			File contentFile = workingResult.getSourceFile().getDetachedFile();
			
			LOG.info("signatureFile: {}",signatureFile);
			LOG.info("contentFile: {}",contentFile);
			
			ValidateProcessor validationProcessor = SignerValidationProcessor.getInstance().getValidateProcessor();
			ValidationRequest request = getValidationRequest(contentFile,signatureFile, waitWindow); // ends if a cer file shall be verified and the user aborts time dialog
			
			// Null only comes from the time dialog being cancelled, so no validation runs and no
			// protocol file is written.
			if(request == null) {
				workingResult.setCurrentState(WorkingResult.Status.ABORTED);
				return;
			}
			
			ValidateResponse response = validationProcessor.validate(request);
			// The protocol file is written before the response is stored, so if writing fails the
			// working result gets neither the file nor the response.
			PropertyHashedFile propertyHashedFile = createProtocolFile(verifyForm, signatureFile, protocolType, response);
			
			workingResult.addResultFile(propertyHashedFile);
			
			workingResult.setValidateResponse(response);
			workingResult.setCurrentState(WorkingResult.Status.FINISHED);
		} finally {
			waitWindow.closeWindow();
		}
	}
	
	/**
	 * Returns true only when a server exists, its configuration is complete and the setup holds at
	 * least one relay signing certificate. Otherwise it reports CONNECTION_ERROR once on the
	 * Document and sets every working result to ERROR, with the same message whichever check
	 * failed.
	 */
	public static boolean relaySettingIsValid(VerifyProcessFormular verifyFormular) {
		boolean isConfigComplete;
		
		ValidationProcessorSetup setup = SignerValidationProcessor.getInstance().getValidationProcessorSetup();
		CertificateValidationServer server = SignerValidationProcessor.getInstance().getServer();
		
		//Prüfen, ob Einstellungen vollständig sind
		isConfigComplete = server != null && server.isConfigComplete();	
		
		//Erst wenn Einstellungen vollständig, RelaySigningZertifikat auf null prüfen
		isConfigComplete = isConfigComplete && setup.getRelaySigningCertificates() != null 
				&& !setup.getRelaySigningCertificates().isEmpty(); 
	
		
		if(!isConfigComplete) {
			Document documentInstance = Document.getInstance();
			documentInstance.reportError(ErrorCode.CONNECTION_ERROR, false, "RelaySigningCertificate is null");
			List<WorkingResult> workingResultList = documentInstance.getWorkingResults();
			
			for(WorkingResult workingResult : workingResultList) {
				workingResult.setErrorObject(new ErrorObject(ErrorCode.CONNECTION_ERROR, "RelaySigningCertificate is null",	false));
				workingResult.setCurrentState(WorkingResult.Status.ERROR);
			}
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Reads the protocol type from the step's parent config, which must be a VerifyConfig or the
	 * cast throws. Types other than pdf and xml fall through to ".html", and a null type makes the
	 * enum switch throw NullPointerException.
	 */
	public static String getProtocolSuffix(WorkingStep workingStep) {
		String protocolSuffix;
		switch (((VerifyConfig) workingStep.getParent().getConfig()).getVerifyProtocolType()) {
		case pdf:
			protocolSuffix = ".pdf";
			break;
		case xml:
			protocolSuffix = ".xml";
			break;
		case html:
		default:
			protocolSuffix = ".html";
			break;
		}
		return protocolSuffix;
	}
	
	/**
	 * Uses the same mapping as getProtocolSuffix, so the type returned here and the suffix
	 * createProtocolFile picks for it stay in step.
	 */
	public static VerifyProtocolType getProtocolType(WorkingStep workingStep) {
		VerifyProtocolType result;
		switch (((VerifyConfig) workingStep.getParent().getConfig()).getVerifyProtocolType()) {
		case pdf:
			result = VerifyProtocolType.pdf;
			break;
		case xml:
			result = VerifyProtocolType.xml;
			break;
		case html:
		default:
			result = VerifyProtocolType.html;
			break;
		}

		return result;
	}

	/**
	 * The validation date is the current time unless the signature file ends in ".cer" or ".crt".
	 * The check is case-sensitive, so "a.crt" opens the time dialog but "a.CRT" is checked against
	 * the current time. Returns null only when that dialog is cancelled.
	 */
	private static ValidationRequest getValidationRequest(File contentFile, File signatureFile, ConnectServerWaitWindow waitWindow) {
		ValidationRequest request = new ValidationRequest();
		ValidationOptions options = new ValidationOptions();
		options.setMaxRecursiveValidationStepsForIncludedFiles(2);
		FileDocumentImpl signature = new FileDocumentImpl(signatureFile, signatureFile.getName());
		SimpleSignedData data;
		if (contentFile != null) {
			FileDocumentImpl content = new FileDocumentImpl(contentFile, contentFile.getName());
			data = new SimpleSignedData(content,signature);
		}else{
			data = new SimpleSignedData(signature);
		}
		request.setSignedData(data);
		
		Date validationDate = new Date();
		if(signatureFile.getAbsolutePath().endsWith(".cer") || signatureFile.getAbsolutePath().endsWith(".crt")) {
			validationDate = getVerificationTime(waitWindow);
			if( validationDate == null) {
				return null;
			}
		}
		options.setValidationDate(validationDate);
		request.setOptions(options);
		return request;
	}
	
	/**
	 * The wait window is hidden while the modal time dialog is open and shown again afterwards,
	 * whatever the result. When local time is chosen, a new Date taken after the dialog closes
	 * replaces the one passed to it. Otherwise the same Date object that was handed to the dialog
	 * is returned.
	 */
	private static Date getVerificationTime(WaitWindow waitWindow) {
		Document documentInstance = Document.getInstance();
		Date certificateVerifyTime = new Date();
		final boolean hideWaitWindow = waitWindow != null;
		if (hideWaitWindow) {
			waitWindow.closeWindow();
		}
		
		int dialogResult = VerifyTimeDialog.showDialog(documentInstance.getFrame(), certificateVerifyTime);
		if(hideWaitWindow) {
			waitWindow.showWindow();	
		}
		// Any dialog result other than OK counts as cancel.
		if(dialogResult != JOptionPane.OK_OPTION) {
			return null;
		}
		if(VerifyTimeDialog.isLocalTime()){
			certificateVerifyTime = new Date();
		}
		return certificateVerifyTime;
	}
	
	/**
	 * A null protocol type, or any type other than pdf or xml, gets the HTML inspection sheet.
	 * Both checks are attached as result interpreters, and their results are read again after
	 * layout. The file name is the signature file name plus the suffix: "contract.p7s" with type
	 * pdf gives "contract.p7s.pdf", written to the source folder or the configured folder.
	 * FileOutputStream overwrites any existing file of that name.
	 */
	private static PropertyHashedFile createProtocolFile(VerifyProcessFormular verifyFormular, File signatureFile, VerifyProtocolType protocolType, ValidateResponse response) throws IOException,
			LayoutException {
		PropertyHashedFile propertyHashedFile;

		// Create new Report
		Locale actualLocale = LocaleChanger.getInstance().getActualLocale();
		OutputPlugin output;
		String protocolSuffix;
		
		if (protocolType == VerifyProtocolType.pdf) {
			output = new InspectionSheetPDF(actualLocale);
			protocolSuffix = ".pdf";
		} else if (protocolType == VerifyProtocolType.xml) {
			output = new SignatureValidationReportOutput();
			protocolSuffix = ".xml";
		} else {
			output = new InspectionSheetHTMLAccordeon(actualLocale);
			protocolSuffix = ".html";
		}
		List<ResultInterpreter> resultInterpreters = new ArrayList<ResultInterpreter>();
		AllSignaturesCheck allSignaturesCheck = new AllSignaturesCheck();
		resultInterpreters.add(allSignaturesCheck);
		WholeDocumentSignedCheck wholeDocumentSignedCheck = new WholeDocumentSignedCheck();
		resultInterpreters.add(wholeDocumentSignedCheck);
		output.setResultInterpreter(resultInterpreters);

		// we want a summary
		Map<String, Object> additionalSettings = new HashMap<>();
		additionalSettings.put("summary_inspection", Boolean.TRUE);
		output.setAdditionalSettings(additionalSettings);

		// Create FileName of result/protocol-file
		String targetFileName = signatureFile.getName();
		
		String targetFileFolder;
		if (verifyFormular.getVerifyReportTargetFolderType().equals(TargetFolderType.sameAsSourceFolder)) {
			targetFileFolder = signatureFile.getParent();
		} else {
			targetFileFolder = verifyFormular.getVerifyReportTargetFolder();
		}
		File protocolFile = new File(targetFileFolder, targetFileName + protocolSuffix);
		OutputStream out = new FileOutputStream(protocolFile);
		try {
			// XML is laid out by a fresh SignatureValidationReportOutput, not by output, so the
			// interpreters set on output take no part in this layout.
			if (protocolType == VerifyProtocolType.xml) {
				SignatureValidationReportOutput sheet = new SignatureValidationReportOutput();
				sheet.layout(response, out);
    		} else {
    			output.layout(response, out);
    		}
		} finally {
			// A failure on close is logged at debug level and swallowed, so the hash below is
			// still computed from whatever was written.
			try {
				out.close();
	    	} catch (IOException ex) {
	    		LOG.debug("");
	    	}
		}

		MajorTotalResult majorTotalResult = null;
		// For XML, the response's overall result is raised to the whole-document check's result
		// when the document is a PAdES one, using the maximum of the two. For PDF and HTML, the
		// result is the maximum of what the two checks attached to output hold after layout.
		if (protocolType == VerifyProtocolType.xml) {
			CumulatedValidationResult cumulatedResult = response.getOverallResult(true);
			majorTotalResult = cumulatedResult.getMajor();
			ObjectValidationResult obj = response.getDocumentValidationResult();
			if (obj instanceof PAdESDocumentValidationResult) {
				PAdESDocumentValidationResult pdfResult = (PAdESDocumentValidationResult) obj;
				MajorTotalResult pdfMajorTotalResult = wholeDocumentSignedCheck.getInterpretedResult(pdfResult).getMajor();
				majorTotalResult = MajorTotalResult.max(majorTotalResult, pdfMajorTotalResult);
			}
		} else {
			majorTotalResult = allSignaturesCheck.getMajorTotalResult();
			majorTotalResult = MajorTotalResult.max(majorTotalResult, wholeDocumentSignedCheck.getMajorTotalResult());
		}
		
		// The SHA-256 hash covers the finished file, and the type's enum name is stored with it.
		byte[] hash = Utils.createSHA256Hash(protocolFile);
		propertyHashedFile = new PropertyHashedFile(protocolFile, hash, majorTotalResult, protocolType.name());
		
		return propertyHashedFile;
	}
}
