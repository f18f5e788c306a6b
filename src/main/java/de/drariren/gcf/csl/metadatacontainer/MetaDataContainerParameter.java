/*
 * Holds, as a plain mutable bean, the values around one message: message ID, originator and
 * addressee certificates, attachments, target files, XML/XSL file names, timestamps, validation
 * response and state. Most accessors only store or return the reference they were given, so lists
 * and Properties passed in stay shared with the caller. The business-card accessors differ: they
 * keep Visitenkarte objects but hand out a freshly marshalled DOM Document on each read.
 * getNachricht never returns null, falling back to an empty Nachricht.
 */
package de.drariren.gcf.csl.metadatacontainer;

import de.dalrefen.ci.asn1.x509.Certificate;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;

public class MetaDataContainerParameter
{
	private MajorTotalResult state;

	private String messageID;

	private Certificate originator;

	/**
	 * The setter stores the caller's list reference itself, so later changes the caller makes to
	 * it show through the getter; the same holds for attachments and
	 * signatureTimestampsProperties.
	 */
	private List<String> additionals;

	private List<File> attachments;

	private Properties signatureTimestampsProperties;

	private Certificate addressee;

	private File xmlTargetFile;

	private File htmlTargetFile;

	private String messageXMLFileName;

	private String messageXSLFileName;

	private String businessCardXMLFileName;

	private String businessCardXSLFileName;

	/**
	 * Kept as a Visitenkarte, not a Document; conversion to XML happens only when the getter is
	 * called.
	 */
	private Visitenkarte originatorBusinessCardXML;

	private Visitenkarte receiverBusinessCardXML;

	private Nachricht nachricht;

	private String entranceOnServer;

	private ValidateResponse validateResponse;

	private String xmlRootElementName;

	private String schemaURI;

	/**
	 * A fresh instance reports true from shouldCreateTransferNotation() until
	 * setShouldCreateTransferNotation(false) is called.
	 */
	private boolean shouldCreateTransferNotation = true;

	public MajorTotalResult getState()
	{
		return state;
	}

	public void setState(MajorTotalResult state)
	{
		this.state = state;
	}

	public String getMessageID()
	{
		return messageID;
	}

	public void setMessageID(String messageID)
	{
		this.messageID = messageID;
	}

	public Certificate getOriginator()
	{
		return originator;
	}

	public void setOriginator(Certificate originator)
	{
		this.originator = originator;
	}

	public List<String> getAdditionals()
	{
		return additionals;
	}

	public void setAdditionals(List<String> additionals)
	{
		this.additionals = additionals;
	}

	public List<File> getAttachments()
	{
		return attachments;
	}

	public void setAttachments(List<File> attachments)
	{
		this.attachments = attachments;
	}

	public Properties getSignatureTimestampsProperties()
	{
		return signatureTimestampsProperties;
	}

	public void setSignatureTimestampsProperties(Properties signatureTimestampsProperties)
	{
		this.signatureTimestampsProperties = signatureTimestampsProperties;
	}

	public Certificate getAddressee()
	{
		return addressee;
	}

	public void setAddressee(Certificate addressee)
	{
		this.addressee = addressee;
	}

	public File getXMLTargetFile()
	{
		return xmlTargetFile;
	}

	public void setXMLTargetFile(File xMLTargetFile)
	{
		xmlTargetFile = xMLTargetFile;
	}

	public File getHTMLTargetFile()
	{
		return htmlTargetFile;
	}

	public void setHTMLTargetFile(File hTMLTargetFile)
	{
		htmlTargetFile = hTMLTargetFile;
	}

	public String getMessageXMLFileName()
	{
		return messageXMLFileName;
	}

	public void setMessageXMLFileName(String messageXMLFileName)
	{
		this.messageXMLFileName = messageXMLFileName;
	}

	public String getMessageXSLFileName()
	{
		return messageXSLFileName;
	}

	public void setMessageXSLFileName(String messageXSLFileName)
	{
		this.messageXSLFileName = messageXSLFileName;
	}

	public String getBusinessCardXMLFileName()
	{
		return businessCardXMLFileName;
	}

	public void setBusinessCardXMLFileName(String businessCardXMLFileName)
	{
		this.businessCardXMLFileName = businessCardXMLFileName;
	}

	public String getBusinessCardXSLFileName()
	{
		return businessCardXSLFileName;
	}

	public void setBusinessCardXSLFileName(String businessCardXSLFileName)
	{
		this.businessCardXSLFileName = businessCardXSLFileName;
	}

	/**
	 * Marshals the stored Visitenkarte anew on every call through Visitenkarte.getDocument, so
	 * each call yields a separate Document and edits to one are not reflected back into the bean.
	 * Returns null both when no card was set and when marshalling fails, because that failure is
	 * only logged.
	 */
	public Document getOriginatorBusinessCard()
	{
		return originatorBusinessCardXML == null ? null : originatorBusinessCardXML.getDocument();
	}

	public void setOriginatorBusinessCard(Visitenkarte bc)
	{
		originatorBusinessCardXML = bc;
	}

	/**
	 * Same as getOriginatorBusinessCard for the receiver card: null when unset or when marshalling
	 * fails, otherwise a new Document per call.
	 */
	public Document getReceiverBusinessCard()
	{
		return receiverBusinessCardXML == null ? null : receiverBusinessCardXML.getDocument();
	}

	public void setReceiverBusinessCard(Visitenkarte bc)
	{
		receiverBusinessCardXML = bc;
	}

	/**
	 * An unset field yields a new empty Nachricht that is not stored, so values set on it are lost
	 * on the next call; use setNachricht to keep changes.
	 */
	public Nachricht getNachricht()
	{
		return nachricht == null ? new Nachricht() : nachricht;
	}

	/**
	 * Null is accepted and brings back the empty-default behaviour of getNachricht.
	 */
	public void setNachricht(Nachricht nachricht)
	{
		this.nachricht = nachricht;
	}

	public String getEntranceOnServer()
	{
		return entranceOnServer;
	}

	public void setEntranceOnServer(String entranceOnServer)
	{
		this.entranceOnServer = entranceOnServer;
	}

	public ValidateResponse getValidateResponse()
	{
		return validateResponse;
	}

	public void setValidateResponse(ValidateResponse response)
	{
		validateResponse = response;
	}

	public String getXMLRootElementName()
	{
		return xmlRootElementName;
	}

	public void setXMLRootElementName(String xmlRootElementName)
	{
		this.xmlRootElementName = xmlRootElementName;
	}

	public String getSchemaURI()
	{
		return schemaURI;
	}

	public void setSchemaURI(String schemaURI)
	{
		this.schemaURI = schemaURI;
	}

	public boolean shouldCreateTransferNotation()
	{
		return shouldCreateTransferNotation;
	}

	public void setShouldCreateTransferNotation(boolean shouldCreateTransferNotation)
	{
		this.shouldCreateTransferNotation = shouldCreateTransferNotation;
	}

}
