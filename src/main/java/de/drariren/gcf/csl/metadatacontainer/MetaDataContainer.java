/*
 * Builds an XML metadata document that describes one received OSCI message from a
 * MetaDataContainerParameter, and can also render that document to HTML with a bundled stylesheet.
 * getDocument assembles the root element with its status, message data, originator and addressee
 * certificate data, content references, signature properties and Attachment elements taken from
 * nested validation results. generate writes that document to the controller's XML target and then
 * runs the written file through the transfervermerk.xsl transformation. The private helpers all
 * append children to one DOM Document through getOwnerDocument, so element order in the output
 * follows call order. No state is kept beyond the logger and constants.
 */
package de.drariren.gcf.csl.metadatacontainer;

import de.dalrefen.ci.BSource;
import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.x509.Certificate;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.CertificateQualification;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.OSCIDocumentValidationResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.PAdESDocumentValidationResult;
import de.drariren.csl.validate.svp.PublicKeyCertificateValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.gcf.businesscard.BCKey;
import de.drariren.gcf.csl.Utils;
import de.drariren.gcf.csl.vhn.Uebermittlungsweg;
import de.drariren.gcf.csl.xml.XML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class MetaDataContainer
{

  private static final Logger log = LoggerFactory.getLogger(MetaDataContainer.class);

  /**
   * Element names shared by every Attachment entry, whether it is written for a signed file, a
   * PAdES document or an unsigned attachment.
   */
  public static final String TAG_NAME_FILENAME = "Filename";

  public static final String TAG_NAME_ATTACHMENT = "Attachment";

  /**
   * Attribute carrying valid, invalid or unknown on the root and on signed Attachment elements;
   * unsigned attachments never get it.
   */
  public static final String ATTRIBUTE_STATUS = "status";

  private MetaDataContainer()
  {
  }

  /**
   * Returns null only when controller is null. getEntranceOnServer must hold a decimal millisecond
   * count, because Long.parseLong throws NumberFormatException otherwise. getNachricht,
   * getAdditionals and getAttachments are dereferenced or iterated directly and so must be
   * non-null.
   */
  public static Document getDocument(MetaDataContainerParameter controller,
                                     Uebermittlungsweg uebermittlungsweg)
  {
    if ( controller == null )
      return null;

    Document xml = XML.createDocument();
    Element root = xml.createElement(controller.getXMLRootElementName());

    xml.appendChild(root);

    // Namensräume setzen
    root.setAttribute("xmlns:osci", "http://www.osci.de/2002/04/osci");
    root.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

    root.setAttribute("xsi:noNamespaceSchemaLocation", controller.getSchemaURI());

    // Status setzen
    MajorTotalResult mcs = controller.getState();
    // Only TOTAL_PASSED and TOTAL_FAILED map to a definite status. Every other result, null
    // included, falls through to unknown, which matches getState without its null failure.
    if (mcs == MajorTotalResult.TOTAL_PASSED)
      root.setAttribute(ATTRIBUTE_STATUS, "valid");
    else if (mcs == MajorTotalResult.TOTAL_FAILED)
      root.setAttribute(ATTRIBUTE_STATUS, "invalid");
    else
      root.setAttribute(ATTRIBUTE_STATUS, "unknown");

    Element elem;
    String value;

    // MessageID
    elem = xml.createElement("MessageID");
    // MessageID, ServerEntryTime, OSCISubject and MsgSubject are always emitted and left empty
    // when their value is null, so the output keeps a fixed skeleton.
    root.appendChild(elem);
    value = controller.getMessageID();
    if (value != null)
      elem.appendChild(xml.createTextNode(value));

    // Server-Entrance-Time
    Date date = new Date(Long.parseLong(controller.getEntranceOnServer()));
    // The parsed number counts milliseconds since the epoch and is rendered in the JVM default
    // time zone by getXSDateTimeString.
    elem = xml.createElement("ServerEntryTime");
    root.appendChild(elem);
    value = getXSDateTimeString(date);
    if (value != null)
      elem.appendChild(xml.createTextNode(value));

    // Originator
    if (controller.getOriginator() != null)
      createOriginator(root, controller);

    // Addressee
    if (controller.getAddressee() != null)
      createEncCertProps(root, "AddresseeCertProps", controller.getAddressee(), "addressee.crt");

    // OSCI-Subject
    elem = xml.createElement("OSCISubject");
    // The Originator and AddresseeCertProps sections above are skipped when their certificate is
    // null, and createOriginator can still write nothing at all.
    root.appendChild(elem);
    value = controller.getNachricht().getNachrichtentyp();
    if (value != null)
      elem.appendChild(xml.createTextNode(value));

    // MessageSubject
    elem = xml.createElement("MsgSubject");
    root.appendChild(elem);
    value = controller.getNachricht().getBetreff();
    if (value != null)
      elem.appendChild(xml.createTextNode(value));

    // VHN Elements
    if (uebermittlungsweg != null)
    {
      // VhnText is added only when a text exists, unlike the fixed elements above.
      value = uebermittlungsweg.getForPdfOrXml();
      if (value != null)
      {
        elem = xml.createElement("VhnText");
        root.appendChild(elem);
        elem.appendChild(xml.createTextNode(value));
      }
    }

    // Nachricht
    List<OSCIDocumentValidationResult> list =
                                            Utils.getOSCIDocumentValidationResult(controller.getValidateResponse());
    // Each signature on each top-level OSCI document becomes one AuthorSignature element, written
    // before any OSCIContent element.
    for (OSCIDocumentValidationResult coCoDoc : list)
    {
      List<SignatureValidationResult> signatureValidationResults =
                                                                 coCoDoc.getSignatureValidationResults();
      for (SignatureValidationResult signatureValidationResult : signatureValidationResults)
      {
        createSignatureProperties(root, "AuthorSignature", signatureValidationResult);
      }
    }

    // Message and business-card contents are skipped silently when their XML file name is null.
    // Each additional file always yields an OSCIContent, with an empty name when the entry is
    // null.
    createOsciContent(controller.getMessageXMLFileName(),
                      controller.getMessageXSLFileName(),
                      root,
                      xml);

    // Business-Card
    createOsciContent(controller.getBusinessCardXMLFileName(),
                      controller.getBusinessCardXSLFileName(),
                      root,
                      xml);

    // Additionals
    for (String additionalFile : controller.getAdditionals())
    {
      Element osciContent = xml.createElement("OSCIContent");
      root.appendChild(osciContent);
      elem = xml.createElement("OSCIContentName");
      osciContent.appendChild(elem);
      if (additionalFile != null)
        elem.appendChild(xml.createTextNode(additionalFile));
    }

    // collect signed files
    Map<ObjectValidationResult, String> signedFiles = new LinkedHashMap<>();

    // signedFiles maps each signed result to the name of the object that directly contains it, or
    // to null for first-level contents. The LinkedHashMap keeps discovery order, so Attachment
    // elements appear in that order. A result seen twice keeps its first position but takes its
    // last container name.
    for (OSCIDocumentValidationResult coco : list)
    {
      List<ObjectValidationResult> objectValidationResult =
                                                          coco.getIncludedFileValidationResults();
      if (objectValidationResult == null)
        continue;
      log.info("parsing coco {}", coco.getObjectName());
      for (ObjectValidationResult content : objectValidationResult)
      {
        log.info("parsing content {}", content.getObjectName());
        // A non-null overall result is what marks an object as signed here. Attachments without
        // one are written later, in the loop over the controller's files.
        if (content.getOverallResult(true) != null)
          signedFiles.put(content, null);
        List<ObjectValidationResult> files = content.getIncludedFileValidationResults();
        if (files == null)
          continue;
        // The walk goes exactly three levels below each document: contents, files inside a
        // content, and objects inside a file. Anything nested deeper is not collected.
        for (ObjectValidationResult file : files)
        {
          log.debug("parsing file {}", file.getObjectName());
          if (file.getOverallResult(true) != null)
          {
            log.info("adding signed file {}", file.getObjectName());
            signedFiles.put(file, content.getObjectName());
          }
          if (file.getIncludedFileValidationResults() == null)
            continue;
          for (ObjectValidationResult ovr : file.getIncludedFileValidationResults())
          {
            if (ovr.getOverallResult(true) != null)
            {
              log.info("adding signed file {}", ovr.getObjectName());
              signedFiles.put(ovr, file.getObjectName());
            }
          }
        }
      }
    }

    // add metadata for signed files that are attachments
    HashSet<String> attachments = getAttachments(controller);
    for (Map.Entry<ObjectValidationResult, String> ovr : signedFiles.entrySet())
    {
      log.info("type: {}", ovr.getKey().getObjectTypeID());
      if (!attachments.contains(ovr.getKey().getObjectName()))
        continue;

      // PAdES results get an Attachment without a container attribute, and their signatures come
      // from createPDFSignaturePropertiesTag, which also descends into embedded PDFs. All other
      // results go through createAttachmentTag.
      if (ovr.getKey() instanceof PAdESDocumentValidationResult)
      {
        Element pdfElement = root.getOwnerDocument().createElement(TAG_NAME_ATTACHMENT);
        root.appendChild(pdfElement);
        elem = root.getOwnerDocument().createElement(TAG_NAME_FILENAME);
        pdfElement.appendChild(elem);
        value = getUTF8Encoded(ovr.getKey().getObjectName());
        elem.appendChild(root.getOwnerDocument().createTextNode(value));

        // getOverallResult(true) is non-null here because only such results were put into
        // signedFiles.
        String state = getState(ovr.getKey().getOverallResult(true).getMajor());
        pdfElement.setAttribute(ATTRIBUTE_STATUS, state);

        createPDFSignaturePropertiesTag((PAdESDocumentValidationResult)ovr.getKey(), pdfElement);
      }
      else
      {
        createAttachmentTag(root, ovr.getKey(), ovr.getValue());
      }
    }
    // add attachment files that are not among the signed files
    for (File f : controller.getAttachments())
    {
      // An attachment whose name matches no key of signedFiles, at any nesting level, gets a bare
      // Attachment with only a Filename and no status attribute.
      boolean found = false;
      for (ObjectValidationResult ovr : signedFiles.keySet())
      {
        if (f.getName().equals(ovr.getObjectName()))
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        Element attachment = xml.createElement(TAG_NAME_ATTACHMENT);
        root.appendChild(attachment);
        elem = xml.createElement(TAG_NAME_FILENAME);
        value = getUTF8Encoded(f.getName());
        elem.appendChild(xml.createTextNode(value));
        attachment.appendChild(elem);
      }
    }

    return xml;
  }

  /**
   * Round-trips the string through UTF-8 using the charset's default replacement. Valid Unicode
   * text comes back unchanged, while an unpaired surrogate, which UTF-8 cannot represent, is
   * replaced. A null input yields an empty string, never null.
   */
  public static String getUTF8Encoded(String input)
  {
    if (input == null)
      return "";
    CharBuffer cb = CharBuffer.wrap(input);
    ByteBuffer bb = StandardCharsets.UTF_8.encode(cb);
    cb = StandardCharsets.UTF_8.decode(bb);
    return cb.toString();
  }

  /**
   * Maps a result to the same three status words used on the root. The argument must be non-null,
   * because a switch on a null enum throws NullPointerException.
   */
  public static String getState(MajorTotalResult result)
  {
    switch (result)
    {
      case TOTAL_PASSED:
        return "valid";

      case TOTAL_FAILED:
        return "invalid";

      default:
        return "unknown";
    }
  }

  /**
   * Gives the string true only for TOTAL_PASSED; any other value, null included, gives false.
   */
  public static String getIntegrity(MajorTotalResult result)
  {
    return result != MajorTotalResult.TOTAL_PASSED ? Boolean.toString(false)
                                                   : Boolean.toString(true);
  }

  /**
   * Produces an xs:dateTime-style string with millisecond precision and a colon-separated offset,
   * in the JVM default time zone. A null date yields null.
   */
  public static String getXSDateTimeString(Date time)
  {
    if (time == null)
      return null;

    // format is now yyyy-MM-dd'T'HH:mm:ss.SSSZ and we want yyyy-MM-dd'T'HH:mm:ss.SSS+xx:xx
    StringBuilder stb = new StringBuilder();
    stb.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(time));
    // Z formatting yields a sign and four digits, for example +0530. Characters 0 to 3 give +05
    // and characters 3 to 5 give 30, so the suffix becomes +05:30; likewise -0800 becomes -08:00.
    String tz = new SimpleDateFormat("Z").format(time);
    stb.append(tz, 0, 3);
    stb.append(':');
    stb.append(tz, 3, 5);
    return stb.toString();
  }

  /**
   * controller must be non-null, since it is dereferenced right after getDocument. The XML is
   * written first and then reread from the target file as the transformation source, so the write
   * must come before the transformation. The HTML step runs only when a transfer notation is
   * requested, and it stops with a warning if the stylesheet resource is missing, leaving the XML
   * file in place.
   */
  public static void generate(MetaDataContainerParameter controller,
                              Uebermittlungsweg uebermittlungsweg) throws IOException,
                                                                   TransformerException
  {
    Document doc = getDocument(controller, uebermittlungsweg);
    File xml = controller.getXMLTargetFile();
    XML.toStream(doc, xml);

    if (controller.shouldCreateTransferNotation())
    {
      // The package path becomes a resource folder:
      // "de.drariren.gcf.csl.metadatacontainer.MetaDataContainer" turns into
      // "de/drariren/gcf/csl/metadatacontainer/". The leading "/" added below makes the lookup
      // absolute.
      String s = MetaDataContainer.class.getName();
      s = s.substring(0, s.lastIndexOf('.') + 1);
      s = s.replace('.', '/');

      String xslString = getStringFromMetaDataContainer("/" + s + "transfervermerk.xsl");
      if (xslString == null)
      {
        log.warn("Could not find transfervermerk.xsl");
        return;
      }

      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
      // Only the first CURRENTDATE marker in the stylesheet text is replaced, with the current
      // local time as dd.MM.yyyy, HH:mm:ss. The pattern is a regular expression, and the formatted
      // date contains no dollar sign or backslash, so it is inserted literally.
      xslString = xslString.replaceFirst("CURRENTDATE",
                                         sdf.format(new Date(System.currentTimeMillis())));
      byte[] bytes = xslString.getBytes(StandardCharsets.UTF_8);

      File htm = controller.getHTMLTargetFile();
      // A failed mkdirs is only logged. Opening the FileOutputStream below would then throw an
      // IOException, which propagates to the caller.
      if (!htm.getParentFile().exists() && !htm.getParentFile().mkdirs())
        log.warn("Could not create directory: {}", htm.getParentFile().getAbsolutePath());

      TransformerFactory factory = TransformerFactory.newInstance();
      // Secure processing makes the factory apply the JAXP processing limits and restrictions to
      // the stylesheet and the transformation.
      factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);

      // try-with-resources closes both streams even when the transformation throws.
      try (InputStream xsl = new ByteArrayInputStream(bytes);
          OutputStream os = new FileOutputStream(htm))
      {
        Transformer transformer = factory.newTransformer(new StreamSource(xsl));
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new StreamSource(xml), new StreamResult(os));
      }
    }
  }

  /**
   * Copies the stream to file in 8192-byte chunks, creating missing parent folders first. Returns
   * true only after a complete copy. Returns false for a null stream, for a parent folder that
   * cannot be created, or after a logged IOException. Once the copy is attempted, the input stream
   * is closed in every case, so callers must not reuse it.
   */
  public static boolean streamToFile(InputStream in, File file)
  {
    if (in == null)
      return false;
    int readBytes;
    File parentFolder = file.getParentFile();
    if (!parentFolder.exists() && !parentFolder.mkdirs())
      return false;
    try (FileOutputStream fos = new FileOutputStream(file))
    {
      byte[] buffer = new byte[8192];
      readBytes = in.read(buffer);
      while (readBytes != -1)
      {
        fos.write(buffer, 0, readBytes);
        readBytes = in.read(buffer);
      }
      return true;
    }
    catch (IOException ex)
    {
      log.info("", ex);
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException ex)
      {
        log.error("", ex);
      }
    }
    return false;
  }

  /**
   * Embedded PDF results are handled first, recursively and depth first. Their SignatureProperties
   * therefore come before the outer PDF's own entries inside the same Attachment element.
   */
  private static void createPDFSignaturePropertiesTag(PAdESDocumentValidationResult ovr,
                                                      Element attachment)
  {
    List<ObjectValidationResult> includedFileValidationResults =
                                                               ovr.getResultsForContainedObjects();
    for (ObjectValidationResult containedObject : includedFileValidationResults)
    {
      if (containedObject instanceof PAdESDocumentValidationResult)
      {
        createPDFSignaturePropertiesTag((PAdESDocumentValidationResult)containedObject,
                                        attachment);
      }
    }
    // A PDF without signatures adds nothing of its own, although nested PDFs above may already
    // have added entries.
    if (ovr.getSignatureValidationResults().isEmpty())
      return;
    // collect signature validation results only if PAdES Signature is available
    List<SignatureValidationResult> svr = ovr.getSignatureValidationResults();
    for (SignatureValidationResult signatureValidationResult : svr)
    {
      createSignatureProperties(attachment, "SignatureProperties", signatureValidationResult);
    }
  }

  /**
   * Writes one Attachment for a signed result, with a container attribute naming the enclosing
   * object when there is one. A null result, or one without an overall result, writes nothing and
   * only logs an error.
   */
  private static void createAttachmentTag(Element root, ObjectValidationResult ovr,
                                          String containerName)
  {
    if (ovr != null && ovr.getOverallResult(true) != null)
    {
      Element attachment = root.getOwnerDocument().createElement(TAG_NAME_ATTACHMENT);
      root.appendChild(attachment);

      if (containerName != null)
      {
        attachment.setAttribute("container", containerName);
      }

      Element elem = root.getOwnerDocument().createElement(TAG_NAME_FILENAME);
      attachment.appendChild(elem);
      String value = getUTF8Encoded(ovr.getObjectName());
      elem.appendChild(root.getOwnerDocument().createTextNode(value));

      String state = getState(ovr.getOverallResult(true).getMajor());
      attachment.setAttribute(ATTRIBUTE_STATUS, state);
      List<SignatureValidationResult> svr = ovr.getSignatureValidationResults();
      for (SignatureValidationResult signatureValidationResult : svr)
      {
        createSignatureProperties(attachment, "SignatureProperties", signatureValidationResult);
      }
      return;
    }
    log.error("Unsignierte Datei wird als Signiert deklariert!");
  }

  /**
   * Collects the bare file names of the controller's attachments; duplicate names collapse into
   * one entry.
   */
  private static HashSet<String> getAttachments(MetaDataContainerParameter controller)
  {
    HashSet<String> result = new HashSet<>();
    for (File file : controller.getAttachments())
    {
      result.add(file.getName());
    }
    return result;
  }

  /**
   * Writes Name, Organization and EncCertName in that fixed order under a new element. A null or
   * empty name or organisation still produces its element, just without text.
   */
  private static void createEncCertProps(Element parent, String name, Certificate cert,
                                         String certName)
  {
    Document xml = parent.getOwnerDocument();

    Element encCertProps = xml.createElement(name);
    parent.appendChild(encCertProps);

    Map<String, String> xmlElements = new LinkedHashMap<>();
    xmlElements.put("Name", cert.getSubjectCommonName());
    xmlElements.put("Organization", cert.getSubject().getOrganisation());
    xmlElements.put("EncCertName", certName);

    setTextElement(xmlElements, xml, encCertProps);
  }

  /**
   * Nothing is written when fileName is null; the Stylesheet child is added only when an XSL name
   * is given.
   */
  private static void createOsciContent(String fileName, String xslFileName, Element root,
                                        Document xml)
  {
    if (fileName != null)
    {
      Element osciContent = xml.createElement("OSCIContent");
      root.appendChild(osciContent);
      Element elem = xml.createElement("OSCIContentName");
      osciContent.appendChild(elem);
      elem.appendChild(xml.createTextNode(fileName));
      if (xslFileName != null)
      {
        elem = xml.createElement("Stylesheet");
        osciContent.appendChild(elem);
        elem.appendChild(xml.createTextNode(xslFileName));
      }
    }

  }

  /**
   * Appends one signature element with three attributes: integrity from the mathematical signature
   * check, qualifiedSignature, and certValidity. Its children follow insertion order:
   * CertCheckTime, SigningTime, then the four certificate elements. Each child is written only
   * when its value could be obtained.
   */
  private static void createSignatureProperties(Element parent, String name,
                                                SignatureValidationResult entry)
  {
    Document xml = parent.getOwnerDocument();
    Element signatureProperties = parent.getOwnerDocument().createElement(name);
    parent.appendChild(signatureProperties);
    MajorTotalResult integrity = entry.getSignatureMathCheck().getMajor();
    signatureProperties.setAttribute("integrity", getIntegrity(integrity));

    PublicKeyCertificateValidationResult pcv = entry.getSigningCertificateValidationResult();

    // qualifiedSignature is true only for the QES_EUMS_TL qualification; missing quality
    // information counts as false.
    if (pcv != null && pcv.getQualityInformation() != null &&
        pcv.getQualityInformation().getCertificateQualification() != null)
    {
      CertificateQualification cq =
                                  entry.getSigningCertificateValidationResult().getQualityInformation()
                                       .getCertificateQualification();
      signatureProperties.setAttribute("qualifiedSignature",
                                       Boolean.toString(cq == CertificateQualification.QES_EUMS_TL));
    }
    else
    {
      signatureProperties.setAttribute("qualifiedSignature", Boolean.FALSE.toString());
    }
    Map<String, String> xmlElements = new LinkedHashMap<>();

    if (pcv != null && pcv.getSignatureAlgorithmValidityAtValidationDate() != null &&
        pcv.getSignatureAlgorithmValidityAtValidationDate().getValidationDate() != null)
    {
      xmlElements.put("CertCheckTime",
                      getXSDateTimeString(pcv.getSignatureAlgorithmValidityAtValidationDate()
                                             .getValidationDate()));
    }

    // Without a signing certificate result the certificate validity is "unknown".
    MajorTotalResult certValidity = pcv == null ? null : pcv.getOverallResult(true).getMajor();
    signatureProperties.setAttribute("certValidity",
                                     certValidity == null ? "unknown" : getState(certValidity));

    Date signingTime = entry.getBestSignatureTime();
    if (signingTime != null)
    {
      xmlElements.put("SigningTime", getXSDateTimeString(signingTime));
    }

    // If there is no signing certificate, or it cannot be encoded or parsed, its four elements are
    // omitted but the rest of the signature properties are still written.
    if (pcv != null)
    {
      try
      {
        X509CertificateImpl c = pcv.getCert();
        // The certificate is re-parsed from its DER encoding to read the serial number and common
        // names. The serial number's string form also names the certificate file, so serial 4711
        // gives 4711.crt.
        Certificate cert = new Certificate(new BSource(c.getEncoded()));

        xmlElements.put("SigCertName", cert.getSerialNumber().getValueAsString() + ".crt");
        xmlElements.put("X509SubjectName", cert.getSubjectCommonName());
        xmlElements.put("X509SerialNumber", cert.getSerialNumber().getValueAsString());
        xmlElements.put("X509IssuerName", cert.getIssuerCommonName());

      }
      catch (CertificateEncodingException | ParseException e)
      {
        log.error("Unable to read certificate", e);
      }
    }

    setTextElement(xmlElements, xml, signatureProperties);
  }

  /**
   * Every map entry produces an element even when its value is null or empty, so the child
   * structure stays constant. Only non-empty values get a text node.
   */
  private static void setTextElement(Map<String, String> xmlElements, Document xml,
                                     Element parentNode)
  {
    Element elem;
    for (Map.Entry<String, String> xme : xmlElements.entrySet())
    {
      elem = xml.createElement(xme.getKey());
      parentNode.appendChild(elem);
      if (xme.getValue() != null && !xme.getValue().isEmpty())
      {
        elem.appendChild(xml.createTextNode(xme.getValue()));
      }
    }
  }

  /**
   * Returns without writing anything when there is neither a business-card file name nor a
   * business-card document. Otherwise it writes Originator with the encryption certificate
   * properties and a BusinessCard child, which stays empty when the document is null.
   */
  private static void createOriginator(Element parent, MetaDataContainerParameter controller)
  {

    Document xml = parent.getOwnerDocument();

    if (controller.getBusinessCardXMLFileName() == null &&
        controller.getOriginatorBusinessCard() == null)
      return;

    Element participant = xml.createElement("Originator");
    parent.appendChild(participant);

    createEncCertProps(participant,
                       "EncryptionCertificate",
                       controller.getOriginator(),
                       "originator.crt");

    Document bc = controller.getOriginatorBusinessCard();

    createBusinessCard(participant, bc);
  }

  private static void createBusinessCard(Element parent, Document bc)
  {
    Document xml = parent.getOwnerDocument();

    Element businessCard = xml.createElement("BusinessCard");
    parent.appendChild(businessCard);

    if (bc == null)
      return;

    // Goes through every BCKey in declaration order, skipping the certificate and fingerprint keys
    // and any key without a metadata name. Each remaining key yields an element, filled with the
    // text of the first matching tag in the business card.
    for (BCKey bcKey : BCKey.values())
    {
      if (bcKey == BCKey.USER_CERTIFICATE || bcKey == BCKey.FINGERPRINT)
        continue;
      String name = bcKey.getMetaDataContainerName();
      if (name != null)
      {
        Element elem = xml.createElement(name);
        businessCard.appendChild(elem);
        NodeList nodeList = bc.getElementsByTagName(bcKey.getBCXMLTagName());
        String value = getFirstNodeValue(nodeList);
        if (value != null)
        {
          elem.appendChild(xml.createTextNode(value));
        }
      }
    }
  }

  /**
   * Returns the node value of the first child of the first node, which is the text only when that
   * child is a text node. An empty list or a childless node gives null.
   */
  private static String getFirstNodeValue(NodeList nodeList)
  {
    String value = null;
    if (nodeList.getLength() > 0)
    {
      Node item = nodeList.item(0);
      Node firstChild = item.getFirstChild();
      if (firstChild != null)
      {
        value = firstChild.getNodeValue();
      }
    }
    return value;
  }

  /**
   * Reads the whole class-path resource as UTF-8 text, or returns null when it is absent or after
   * logging an I/O error.
   */
  private static String getStringFromMetaDataContainer(String metadataContainerName)
  {
    if (metadataContainerName == null)
    {
      return null;
    }
    try (InputStream in = MetaDataContainer.class.getResourceAsStream(metadataContainerName);
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192))
    {
      // getResourceAsStream returns null for a missing resource, and try-with-resources skips
      // closing a null resource, so this early return closes only the output buffer.
      if (in == null)
        return null;
      byte[] buffer = new byte[8192];
      int readBytes;
      while ( (readBytes = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, readBytes);
      }
      // All collected bytes are decoded as UTF-8 at once, so multibyte characters split across
      // 8192-byte reads still decode correctly.
      return out.toString("UTF-8");
    }
    catch (IOException ex)
    {
      log.error("", ex);
    }
    return null;
  }

}
