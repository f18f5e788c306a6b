/*
 * Runs signature and certificate validations through a ValidationService built at construction and
 * wraps each response in a CslReport. Every validate variant ends in the processor call, either
 * through validate(SignedData, ValidateOptions) or the certificate overload, and then reports an
 * online or offline status to the shared ObservableServer. The status is online only when isOnline
 * finds a CVS URL on every signing certificate result it checks. A CoreException reports offline
 * together with the exception and yields null. Options come from the service for a given date, or
 * for now by default, and the convenience overloads adjust them before delegating.
 */
package de.drariren.gcf.csl.validate;

import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.drariren.csl.request.ValidationOptions;
import de.drariren.csl.request.ValidationRequest;
import de.drariren.csl.request.clientinfo.ClientInfo;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.DetachedContentCallback;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.validate.ObjectValidationResult;
import de.drariren.csl.uom.validate.PublicKeyCertificateValidationResult;
import de.drariren.csl.uom.validate.SignatureValidationResult;
import de.drariren.csl.uom.validate.ValidateOptions;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.validate.svp.OSCIDocumentValidationResult;
import de.drariren.gcf.csl.Utils;
import de.drariren.gcf.csl.report.CslReport;
import de.drariren.gcf.csl.report.StackedCslReport;
import de.drariren.gcf.observableserver.ObservableServer;
import de.drariren.gcf.observableserver.ServiceData;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Validator
{

	/**
	 * Holds the processor and the option factory used by every validation; it is created once from
	 * the constructor arguments.
	 */
	private final ValidationService service;

	private final ObservableServer observableServer;

	public Validator(File temporaryFolder,
					 ObservableServer observableServer,
					 ServiceData serviceData,
					 HttpClient httpClient,
					 List<X509Certificate> certificates,
					 ClientInfo clientInfo)
	{
		this.observableServer = observableServer;
		service = new ValidationService(serviceData, httpClient, certificates,
										temporaryFolder, clientInfo);
	}


	/**
	 * Validates each item in list order with the same options; a failed or rejected item passes
	 * the null returned by validate to addReport.
	 */
	public StackedCslReport validateMultiple(List<SignedData> signedData, ValidateOptions options)
	{
		StackedCslReport reports = new StackedCslReport();
		for (SignedData sd : signedData)
		{
			reports.addReport(validate(sd, options));
		}
		return reports;
	}


	public CslReport validate(SignedData signedData)
	{
		return validate(signedData, getOptions());
	}


	public CslReport validate(SignedData signedData, int depth)
	{
		// The cast relies on the service handing out ValidationOptions; the depth caps the
		// recursive validation steps for included files.
		ValidationOptions options = (ValidationOptions)getOptions();
		options.setMaxRecursiveValidationStepsForIncludedFiles(depth);
		return validate(signedData, options);
	}


	public CslReport validate(SignedData signedData, DetachedContentCallback detachedContentCallback)
	{
		ValidationOptions options = (ValidationOptions)getOptions();
		// With a null callback the options keep whatever detached-content setting the service
		// supplied.
		if (detachedContentCallback != null)
		{
			options.setDetachedContentCallback(detachedContentCallback);
		}
		return validate(signedData, options);
	}


	public CslReport validate(SignedData signedData, ValidateOptions options)
	{
		log.info("");
		// Missing input returns null before any request is built, so the server status is left
		// unchanged.
		if (signedData == null || options == null)
		{
			log.error("Missing Arguments: data(set: {}), options(set: {})", signedData != null,
					  options != null);
			return null;
		}
		else
		{
			try
			{
				long timeStart = System.currentTimeMillis();
				ValidationRequest vr = new ValidationRequest();
				vr.setSignedData(signedData);
				vr.setOptions(options);
				CslReport report = new CslReport(service.getProcessor()
														 .validate(vr));
				log.info("Validation time: {} ms", System.currentTimeMillis() - timeStart);
				// Status is set only once a response exists; for example, a single signature
				// without a CVS URL marks the server offline even though the report is still
				// returned.
				observableServer.setOnline(isOnline(report.getResponse()), null);
				return report;
			}
			catch (CoreException e)
			{
				log.error("Could not validate", e);
				// A failing processor call marks the server offline and passes the cause along.
				observableServer.setOnline(false, e);
				return null;
			}
		}
	}


	/**
	 * Alle Signaturen und alle enthaltenen PKC's, die über keine CVS-URL verfügen 
	 * werden als Offline-Konditionen gewertet. 
	 */
	private boolean isOnline(ValidateResponse response)
	{
		// Returns false at the first signing-certificate result whose CVS URL is null or blank
		// after trim, so "  " counts as missing; signatures without a certificate result are
		// skipped, and empty lists give true. Pass one covers the signatures of the OSCI
		// documents, and pass two covers the signatures of their included files.
		List<OSCIDocumentValidationResult> cocoList = Utils.getOSCIDocumentValidationResult(response);
		for (OSCIDocumentValidationResult coco : cocoList)
		{
			for (SignatureValidationResult vr : coco.getSignatureValidationResults())
			{
				PublicKeyCertificateValidationResult pcvr = vr.getSigningCertificateValidationResult();
				if (pcvr != null)
				{
					String cvsURL = pcvr.getCvsURL();
					if (cvsURL == null || cvsURL.trim()
												.isEmpty())
					{
						return false;
					}
				}
			}
		}
		for (OSCIDocumentValidationResult coco : cocoList)
		{
			for (ObjectValidationResult ovr : coco.getIncludedFileValidationResults())
			{
				List<? extends SignatureValidationResult> svr = ovr.getSignatureValidationResults();
				for (SignatureValidationResult signatureValidationResult : svr)
				{
					PublicKeyCertificateValidationResult pcvr = signatureValidationResult.getSigningCertificateValidationResult();
					if (pcvr != null)
					{
						String cvsURL = pcvr.getCvsURL();
						if (cvsURL == null || cvsURL.trim()
													.isEmpty())
						{
							return false;
						}
					}
				}
			}
		}
		// The third pass looks at the top-level document result, and only at signature results
		// that are themselves certificate results.
		ObjectValidationResult ovr = response.getDocumentValidationResult();
		if (ovr != null)
		{
			List<? extends SignatureValidationResult> svr = ovr.getSignatureValidationResults();
			for (SignatureValidationResult signatureValidationResult : svr)
			{
				if (signatureValidationResult instanceof PublicKeyCertificateValidationResult)
				{
					PublicKeyCertificateValidationResult pcvr = (PublicKeyCertificateValidationResult)signatureValidationResult;
					String cvsURL = pcvr.getCvsURL();
					if (cvsURL == null || cvsURL.trim()
												.isEmpty())
					{
						return false;
					}
				}
			}
		}
		return true;
	}


	public ValidateOptions getOptions(Date validationDate)
	{
		return service.getOptions(validationDate);
	}


	/**
	 * Options for the current moment.
	 */
	public ValidateOptions getOptions()
	{
		return service.getOptions(new Date());
	}


	public CslReport validate(FlatCertificate certificate, Date choosenDate)
	{
		try
		{
			ValidationRequest vr = new ValidationRequest();
			// The certificate is wrapped as a single document so the same processor path validates
			// it against the options for the chosen date; unlike the SignedData path, this path
			// has no null check and no timing log.
			vr.setSignedData(new SimpleSignedData(new X509Document(certificate)));
			vr.setOptions(service.getOptions(choosenDate));
			CslReport report = new CslReport(service.getProcessor()
													 .validate(vr));
			observableServer.setOnline(isOnline(report.getResponse()), null);
			return report;
		}
		catch (CoreException e)
		{
			log.error("Could not validate", e);
			observableServer.setOnline(false, e);
			return null;
		}
	}

}
