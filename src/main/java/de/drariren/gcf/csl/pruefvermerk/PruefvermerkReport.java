/*
 * Builds a verification record (Pruefvermerk) for one received message out of validation results
 * and attachment files, then writes it as a PDF or as XML. The constructor does all the
 * collecting. It copies message data from the parameter object, reads Aktenzeichen values from an
 * XJustiz message file and, for De-Mail, reads the De-Mail protocol. It then derives a container
 * signature from the OSCI results and walks the validation results and attachment files into
 * Dokument entries, which are finally merged and sorted. Afterwards callers invoke
 * setPdfPruefvermerk or setXmlPruefvermerk; the PDF path renders the record's XML through XSLT and
 * FOP, then reopens the file to add XMP and document metadata.
 */
package de.drariren.gcf.csl.pruefvermerk;

import de.dalrefen.ci.BSource;
import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.cms.CMSSignedData;
import de.dalrefen.ci.asn1.x509.Certificate;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.sign.SignatureType;
import de.drariren.csl.uom.validate.CertificateType;
import de.drariren.csl.uom.validate.Quality;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.ValidationMessageCode;
import de.drariren.csl.validate.svp.CAdESSignatureValidationResult;
import de.drariren.csl.validate.svp.CertificateQualityResult;
import de.drariren.csl.validate.svp.OSCIDocumentValidationResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.PAdESDocumentValidationResult;
import de.drariren.csl.validate.svp.PublicKeyCertificateValidationResult;
import de.drariren.csl.validate.svp.QualityResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.gcf.csl.CertificateQualificationUtils;
import de.drariren.gcf.csl.Utils;
import de.drariren.gcf.csl.report.WholeDocumentSignedCheck;
import de.drariren.gcf.csl.xml.XML;
import de.drariren.utils.secutils.SecurityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import lombok.Getter;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.MimeConstants;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.xml.XmpSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PruefvermerkReport {

  private static final Logger log = LoggerFactory.getLogger(PruefvermerkReport.class);

  /**
   * Bundle named after this class; setXMPMetadata reads its keys title, application and creator,
   * and a missing key throws there and is logged.
   */
  private static final ResourceBundle res = ResourceBundle.getBundle(PruefvermerkReport.class.getName());

  /**
   * Pattern for the date element of the De-Mail protocol: full weekday name, dotted
   * year-month-day, 24-hour time and a numeric zone offset such as +0100.
   */
  private static final String RFC_822_DE_MAIL_DATE_FORMAT = "EEEE, yyyy.MM.dd HH:mm:ss Z";

  /**
   * Entries are all lowercase because shouldIgnore lowercases the name before looking it up; the
   * list only takes effect for De-Mail messages.
   */
  private static final HashSet<String> ignoreList = new HashSet<>();

  static {
    ignoreList.add("de-mail.eml");
    ignoreList.add("demail.txt");
    ignoreList.add("smime.p7m");
    ignoreList.add("de_mail_pruefprotokoll.xml");
    ignoreList.add("de_mail_pruefprotokoll.pdf");
  }

  /**
   * The getter exposes the finished record, so callers can read it as well as render it through
   * the two output methods.
   */
  @Getter
  private final Pruefvermerk pruefvermerk;

  /**
   * Order matters: setNachricht runs before parseXJustizNachricht, which writes Aktenzeichen into
   * that object, and parseDeMailFile runs after the parameter values are copied, so its sender,
   * arrival time and message id replace them.
   */
  public PruefvermerkReport(PruefvermerkParameter controller) {

    pruefvermerk = new Pruefvermerk();
    pruefvermerk.setErstellungszeitpunkt(new Date());

    String value = controller.getEntranceOnServer();
    if (value != null) {
      // The value is epoch milliseconds as a decimal string; a non-numeric value throws
      // NumberFormatException out of the constructor.
      pruefvermerk.setEingangszeitpunkt(new Date(Long.parseLong(value)));
    }
    pruefvermerk.setNachrichtenkennzeichen(controller.getMessageID());
    pruefvermerk.setUebermittlungsweg(controller.getUebermittlungsweg());
    pruefvermerk.setNurImVHN(controller.getNurImVHN());
    pruefvermerk.setNichtImVHN(controller.getNichtImVHN());
    pruefvermerk.setAbsender(controller.getOriginatorBusinessCard());
    pruefvermerk.setEmpfaenger(controller.getReceiverBusinessCard());
    pruefvermerk.setNachricht(controller.getNachricht());

    File xJustizNachricht = getXJustizNachricht(controller.getAttachments());
    parseXJustizNachricht(xJustizNachricht);

    if (UebermittlungswegUtil.isDeMail(controller.getUebermittlungsweg())) {
      // Unlike getXJustizNachricht, getDeMailFile iterates the attachment list without a null
      // check.
      File deMailFile = getDeMailFile(controller.getAttachments());
      parseDeMailFile(deMailFile);
    }

    ContainerSignatur cs = new ContainerSignatur();
    // Only results whose object name is project_coco (any case) are used, both for the container
    // signature here and for the Dokument entries below.
    List<OSCIDocumentValidationResult> cocoList = Utils.getOSCIDocumentValidationResult(controller.getValidateResponse());

    // The overall OSCI result is stored as the enum's string form, independent of the
    // per-signature checks that follow.
    cs.setPruefergebnis(Utils.getOSCIDocumentMajorTotalResult(controller.getValidateResponse()).toString());

    for (OSCIDocumentValidationResult coco : cocoList) {
      if (!"project_coco".equalsIgnoreCase(coco.getObjectName())) {
        continue;
      }
      validateOsciSignatures(cs, coco);
    }

    // The container signature enters the record only if it reports itself qualified; its presence
    // then makes setPdfPruefvermerk pick the stylesheet with a container-signature section.
    if (cs.isQualifiziert()) {
      pruefvermerk.setContainerSignatur(cs);
    }

    // Second pass over the same results: every included file becomes a Dokument with no zip
    // parent, so createAttachmentTag places it at top level unless it nests it itself.
    for (OSCIDocumentValidationResult coco : cocoList) {
      log.info(coco.getObjectName());

      if (!"project_coco".equalsIgnoreCase(coco.getObjectName())) {
        continue;
      }

      for (ObjectValidationResult ovr : coco.getIncludedFileValidationResults()) {
        log.info("dateiname:  {} - dateityp:  {}", ovr.getObjectName(), ovr.getObjectTypeID());
        createAttachmentTag(controller, ovr, null);
      }
    }

    // Each raw attachment not on the ignore list is added again by name, and zip files also get
    // their top-level entries listed; these overlap the entries created from validation results
    // and are merged by deduplicate.
    for (File f : controller.getAttachments()) {

      if (shouldIgnore(f.getName())) {
        continue;
      }

      pruefvermerk.addDokument(new Dokument(f.getName()));

      if (f.getName().toLowerCase().endsWith(".zip")) {
        getAllZipFiles(f);
      }
    }

    // remove duplicates and sort by name
    pruefvermerk.setDokumenten(deduplicate(pruefvermerk.getDokumenten().stream()));

    // Each document's inner list is merged and sorted too, but only one level deep; deeper nesting
    // is left as built.
    pruefvermerk.getDokumenten()
                .forEach(d -> d.setInnereDokumentList(deduplicate(d.getInnereDokumentList().stream())));
  }

  /**
   * Adds one signer to the container signature per OSCI signature whose signing-certificate result
   * and quality information are present; all others are skipped.
   */
  private void validateOsciSignatures(ContainerSignatur cs,
          OSCIDocumentValidationResult osci)
  {
    for (SignatureValidationResult vr : osci.getSignatureValidationResults()) {
      PublicKeyCertificateValidationResult scvr = vr.getSigningCertificateValidationResult();

      if (scvr == null || scvr.getQualityInformation() == null) {
        continue;
      }
      boolean qualified = false;

      QualityResult qr = scvr.getQualityResult();
      if (qr != null) {

        CertificateQualityResult cqr = qr.getCertificateQualityResult();
        if (cqr != null) {
          Quality q = cqr.getQuality();
          log.info("Quality: {}", q);

          CertificateType certificateType = cqr.getCertificateType();
          log.info("CertificateType: {}", certificateType);

          // Qualified only for quality QC combined with certificate type SIG; for example QC with
          // any other type gives "nein".
          qualified = q == Quality.QC && certificateType == CertificateType.SIG;
        }
      }

      Signatur signatur = new Signatur();
      signatur.setQualifiziertNachERVB(qualified ? "ja" : "nein");

      signatur.setSigniertAm(vr.getBestSignatureTime());
      // getState maps the major result to gueltig, ungueltig or unbestimmt.
      signatur.setGueltigkeitspruefung(getState(vr.getOverallResult(true).getMajor()));

      signatur.setIntegritaetspruefung(getState(vr.getSignatureValidationIntegrityResult().getMajor()));

      // Here the signer is the full subject distinguished name, whereas createSignatureProperties
      // uses only the certificate's common name.
      signatur.setSigniertDurch(vr.getSigningCertificateValidationResult().getCert()
                                  .getSubjectX500Principal()
                                  .getName());

      X509CertificateImpl c = vr.getSigningCertificateValidationResult().getCert();
      try {
        // The certificate is re-parsed into the ASN.1 Certificate type for the profession
        // attribute; on a parse or encoding error this is logged, the attribute stays unset and
        // the signer is still added.
        signatur.setBerufsbezogenesAttribut(new Certificate(new BSource(c.getEncoded())));
      } catch (CertificateEncodingException | ParseException e) {
        log.error("Unable to read certificate", e);
      }
      cs.addSigner(signatur);
    }
  }

  /**
   * Renders the record to the given PDF file; every exception is logged and not rethrown, so the
   * caller gets no failure signal.
   */
  public void setPdfPruefvermerk(File file) {
    log.info("");

    String source;
    if (pruefvermerk.getContainerSignatur() != null) {
      source = "/de/drariren/gcf/csl/pruefvermerk/pruefvermerkWithCS.xsl";
    } else {
      source = "/de/drariren/gcf/csl/pruefvermerk/pruefvermerk.xsl";
    }

    try (InputStream xsltFile = Pruefvermerk.class.getResourceAsStream(source))
    {
      // The record is serialized to an XML string first, which then feeds the XSLT as its source.
      String xml = Pruefvermerk.getXML(pruefvermerk);

      StreamSource xmlSource = new StreamSource(new StringReader(xml));

      String fopBaseConfig = "fop_conf.xml";

      FopFactory fopFactory;
      // The relative name resolves against this class's package; the FOP configuration's resource
      // URIs are based on "jarprotocol:/" and resolved by JARResourceResolver.
      try (InputStream cfgStream = PruefvermerkReport.class.getResourceAsStream(fopBaseConfig)) {
        FopConfParser fopConfParser = new FopConfParser(cfgStream, new URI("jarprotocol:/"),
                                                        new JARResourceResolver());
        FopFactoryBuilder fopFactoryBuilder = fopConfParser.getFopFactoryBuilder();
        fopFactory = fopFactoryBuilder.build();
      }

      FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
      // Accessibility makes FOP produce a tagged PDF, which matches the PDF/UA identification
      // written later by setXMPMetadata.
      foUserAgent.setAccessibility(true);

      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 32 * 1024))
      {
        Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, out);

        TransformerFactory factory = TransformerFactory.newInstance();
        SecurityUtils.protectFactoryAgainstXXE(factory);
        Transformer transformer = factory.newTransformer(new StreamSource(xsltFile));

        // FOP's default handler consumes the SAX events of the XSLT output, so the transform
        // drives PDF rendering directly, with no intermediate FO file.
        Result result = new SAXResult(fop.getDefaultHandler());

        transformer.transform(xmlSource, result);
      }

      // Runs only after the output stream's try block has closed it, so the PDF is complete on
      // disk before it is reopened and rewritten.
      setXMPMetadata(file);
    } catch (Exception ex) {
      log.error("", ex);
    }
  }

  /**
   * Writes the record as XML to the given file; errors are logged and not rethrown.
   */
  public void setXmlPruefvermerk(File file) {
    log.info("");
    try {
      Pruefvermerk.setXML(pruefvermerk, file);
    } catch (Exception e) {
      log.error("", e);
    }

  }

  /**
   * PASSED gives gueltig and FAILED gives ungueltig; any other value, including null, leaves
   * unbestimmt.
   */
  static PruefergebnisCode getState(MajorTotalResult result) {
    PruefergebnisCode value = PruefergebnisCode.unbestimmt;
    if (result == MajorTotalResult.TOTAL_PASSED) {
      value = PruefergebnisCode.gueltig;
    } else if (result == MajorTotalResult.TOTAL_FAILED) {
      value = PruefergebnisCode.ungueltig;
    }
    return value;
  }

  /**
   * Returns the first attachment whose name matches exactly, case-sensitively, or null if there is
   * none.
   */
  private File getAttachmentAsFile(final String objectName, PruefvermerkParameter controller) {
    Optional<File> file = controller.getAttachments()
                                    .stream()
                                    .filter(attachment -> attachment.getName().equals(objectName))
                                    .findFirst();
    return file.orElse(null);
  }

  /**
   * Recursive; a null zipDokument means new entries go to top level, otherwise into that zip
   * entry's inner list. PAdES results are handled by createPDFAttachmentTag, other types by their
   * CAdES signatures.
   */
  private void createAttachmentTag(PruefvermerkParameter controller, ObjectValidationResult attachment,
          final Dokument zipDokument)
  {

    if (shouldIgnore(attachment.getObjectName())) {
      return;
    }

    if (attachment instanceof PAdESDocumentValidationResult) {
      createPDFAttachmentTag((PAdESDocumentValidationResult)attachment, zipDokument);

    } else {
      List<SignatureValidationResult> signatureValidationResults = attachment.getSignatureValidationResults();

      if (signatureValidationResults != null && !signatureValidationResults.isEmpty()) {
        log.info("");
        for (SignatureValidationResult signatureValidationResult : signatureValidationResults) {

          if (signatureValidationResult instanceof CAdESSignatureValidationResult) {
            CAdESSignatureValidationResult cades = (CAdESSignatureValidationResult)signatureValidationResult;
            // Enveloped signatures, known by type or by the attachment parsing as CMS with
            // enveloped content, produce no entry here.
            if (cades.getSignatureType() == SignatureType.ENVELOPED
                || isEnveloped(attachment.getObjectName(), controller))
            {
              continue;
            }

            // One Dokument per detached CAdES signature; with two such signatures the file gets
            // two entries, each carrying signers from all its signatures, which deduplicate later
            // groups by content-data name.
            final Dokument dokument = new Dokument(attachment.getObjectName());
            dokument.setSignaturformat(Signaturformat.CADES);
            checkNotReachable(dokument, signatureValidationResult);

            File contentFile = getSignedData(cades, controller);
            if (contentFile == null) {
              // Set after checkNotReachable, so a missing content file replaces an undetermined
              // code set there.
              dokument.setPruefergebnisCode(PruefergebnisCode.keine_inhaltsdatei);
            } else {
              dokument.setInhaltsdaten(contentFile);
            }

            for (SignatureValidationResult signatureEntry : attachment.getSignatureValidationResults()) {
              createSignatureProperties(dokument, signatureEntry);
            }

            if (zipDokument != null) {
              pruefvermerk.addDokumentIntoZip(zipDokument, dokument);
            } else {
              pruefvermerk.addDokument(dokument);
            }
          } else {
            // A signature that is not CAdES on an attachment that is not PAdES is recorded only as
            // unreadable, without signer data.
            Dokument dokument = new Dokument(attachment.getObjectName());
            dokument.setPruefergebnisCode(PruefergebnisCode.nicht_lesbar);

            attachDokument(zipDokument, dokument);
          }
        }
      }
    }

    List<ObjectValidationResult> files = attachment.getIncludedFileValidationResults();

    if (files != null && !files.isEmpty()) {
      Dokument zipDokument2 = null;
      // A zip-typed object (type ID containing "zip", any case) gets its own top-level entry as
      // parent of its contents; other container types pass null, so their contents land at top
      // level.
      if (attachment.getObjectTypeID().toLowerCase().contains("zip")) {
        zipDokument2 = new Dokument(attachment.getObjectName());
        pruefvermerk.addDokument(zipDokument2);
      }
      for (ObjectValidationResult fileInZip : files) {
        log.info("dateiname: {} - dateityp:  {}", fileInZip.getObjectName(), fileInZip.getObjectTypeID());
        createAttachmentTag(controller, fileInZip, zipDokument2);

        List<ObjectValidationResult> zipFiles = fileInZip.getIncludedFileValidationResults();

        // Besides the recursion above, this loop walks each child's own included files against a
        // further zip entry named after the child.
        if (zipFiles != null && !zipFiles.isEmpty()) {
          Dokument zipDokument3 = null;
          if (fileInZip.getObjectTypeID().toLowerCase().contains("zip")) {
            zipDokument3 = new Dokument(fileInZip.getObjectName());
            pruefvermerk.addDokument(zipDokument3);
          }
          for (ObjectValidationResult fileInZip2 : zipFiles) {
            log.info("dateiname: {} - dateityp:  {}", fileInZip2.getObjectName(), fileInZip2.getObjectTypeID());
            createAttachmentTag(controller, fileInZip2, zipDokument3);
          }

        }

      }
    }

  }

  /**
   * Adds the given attachment to the given zip document or to the
   * accompanying message if the zip document is <code>null</code>.
   *
   * @param zipDokument the zip document or <code>null</code>.
   * @param attachment the attachment
   */
  private void attachDokument(final Dokument zipDokument, final Dokument attachment) {
    if (zipDokument != null) {
      pruefvermerk.addDokumentIntoZip(zipDokument, attachment);
    } else {
      pruefvermerk.addDokument(attachment);
    }
  }

  /**
   * Signatures of PDFs contained in this PDF are collected recursively onto the same outer entry,
   * so an embedded signed PDF adds its signers to its container's Dokument.
   */
  private void getSignatureFromPAdESDocument(final PAdESDocumentValidationResult pvr, final Dokument attachment) {
    List<SignatureValidationResult> signatureValidationResults = pvr.getSignatureValidationResults();

    if (signatureValidationResults != null) {
      for (SignatureValidationResult svr : signatureValidationResults) {
        checkNotReachable(attachment, svr);
        createSignatureProperties(attachment, svr);
      }
    }
    List<? extends ObjectValidationResult> objectValidationResults = pvr.getResultsForContainedObjects();

    if (objectValidationResults == null) {
      return;
    }
    for (ObjectValidationResult objectValidationResult : objectValidationResults) {
      log.info("ObjectName: {}", objectValidationResult.getObjectName());
      if (objectValidationResult instanceof PAdESDocumentValidationResult) {
        getSignatureFromPAdESDocument((PAdESDocumentValidationResult)objectValidationResult, attachment);
      }
    }
  }

  /**
   * Unsigned PDFs, with no overall result or no major value, produce no entry at all.
   */
  private void createPDFAttachmentTag(PAdESDocumentValidationResult pvr, Dokument zipDokument) {
    Dokument attachment = new Dokument(pvr.getObjectName());
    attachment.setSignaturformat(Signaturformat.PADES);

    if (pvr.getOverallResult(true) == null || pvr.getOverallResult(true).getMajor() == null) {
      log.info("Die Datei ({}) ist nicht signiert.", pvr.getObjectName());
      return;
    }

    if (zipDokument != null) {
      pruefvermerk.addDokumentIntoZip(zipDokument, attachment);
    }

    // A signature that does not cover the whole document flags the entry as changed after signing.
    boolean isWholeDocumentSigned = new WholeDocumentSignedCheck().isWholeDocumentSigned(pvr);
    if (!isWholeDocumentSigned) {
      attachment.setAenderungNachSignaturanbringung(true);
    }

    getSignatureFromPAdESDocument(pvr, attachment);

    attachDokument(zipDokument, attachment);
  }

  /**
   * Adds one signer to the document, or nothing when the signature has no signing time, no
   * signing-certificate result or no certificate.
   */
  private void createSignatureProperties(Dokument dokument, SignatureValidationResult svr) {
    Date signingTime = svr.getBestSignatureTime();

    if (signingTime == null) {
      return;
    }

    Signatur signer = new Signatur();

    boolean qualified = false;
    PublicKeyCertificateValidationResult scvr = svr.getSigningCertificateValidationResult();
    if (scvr == null) {
      return;
    }

    QualityResult qr = scvr.getQualityResult();
    if (qr != null) {
      CertificateQualityResult cqr = qr.getCertificateQualityResult();
      if (cqr != null) {
        Quality q = cqr.getQuality();
        log.info("Quality: {}", q);

        CertificateType certificateType = cqr.getCertificateType();
        log.info("CertificateType: {}", certificateType);

        qualified = q == Quality.QC && certificateType == CertificateType.SIG;
      }
    }

    try {
      X509CertificateImpl c = svr.getSigningCertificateValidationResult().getCert();
      if (c == null) {
        return;
      }
      Certificate cert = new Certificate(new BSource(c.getEncoded()));
      if (!qualified) {
        // When the quality result did not show QC plus SIG, qualification is decided from the
        // certificate itself.
        qualified = CertificateQualificationUtils.isQualified(cert);
      }

      signer.setSigniertAm(signingTime);
      signer.setGueltigkeitspruefung(getState(svr.getOverallResult(true).getMajor()));
      signer.setIntegritaetspruefung(getState(svr.getSignatureValidationIntegrityResult().getMajor()));
      signer.setSigniertDurch(cert.getSubjectCommonName());
      signer.setSeriennummer(cert.getSerialNumber().getValueAsString());

      signer.setBerufsbezogenesAttribut(cert);

      // The signer is added only if the certificate parsed; the qualification flag below is set on
      // the same object, so it still shows in the document's list.
      dokument.addSigner(signer);
    } catch (CertificateEncodingException | ParseException e) {
      log.error("Unable to read certificate", e);
    }
    signer.setQualifiziertNachERVB(qualified ? "ja" : "nein");

    // For a document whose format is "zip" (any case), a qualified signature is shown as
    // Containersignatur instead of "ja".
    if (qualified && "zip".equalsIgnoreCase(dokument.getFormat())) {
      signer.setQualifiziertNachERVB(CONTAINER_SIGNATUR);
    }
  }

  static final String CONTAINER_SIGNATUR = "Containersignatur";

  /**
   * Lists the top-level files of a zip attachment under its entry, found by file name, then by
   * content-data name, or else newly created at top level.
   */
  private void getAllZipFiles(File zip) {
    Dokument dok = getDokument(zip.getName());
    if (dok == null) {
      dok = getInhaltsdaten(zip.getName());

      if (dok == null) {
        dok = new Dokument(zip.getName());
        pruefvermerk.addDokument(dok);
      }
    }

    // Entry names are decoded with code page 437; read errors are logged and leave any entries
    // already added.
    try (ZipFile zipFile = ZipFile.builder().setCharset("Cp437").setFile(zip).get()) {
      Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
      while (entries.hasMoreElements()) {
        // Get the entry name
        ZipArchiveEntry zipEntry = entries.nextElement();
        String filename = zipEntry.getName();
        // Only files in the archive root are listed: "a.pdf" is added, while "sub/b.pdf",
        // "sub\\b.pdf" and directory entries are skipped.
        if (zipEntry.isDirectory() || zipEntry.getName().contains("/") || zipEntry.getName().contains("\\")) {
          continue;
        }
        dok.addDokument(new Dokument(filename));
      }
    } catch (IOException e) {
      log.error("Unable to read ZIP content", e);
    }
  }

  /**
   * Exact, case-sensitive match on content-data name among top-level documents only.
   */
  private Dokument getInhaltsdaten(String filename) {
    for (Dokument dokument : pruefvermerk.getDokumenten()) {
      if (dokument.getInhaltsdaten().equals(filename)) {
        return dokument;
      }
    }
    return null;
  }

  /**
   * Element names combined into the XPath expressions in parseXJustizNachricht.
   */
  private static final String NODE_NACHRICHTENKOPF = "nachrichtenkopf";

  private static final String NODE_AKTENZEICHEN_ABSENDER = "aktenzeichen.absender";

  private static final String NODE_AKTENZEICHEN_EMPFAENGER = "aktenzeichen.empfaenger";

  /**
   * Matches the XJustiz message file name in any case; a null list or no match gives null, which
   * parseXJustizNachricht ignores.
   */
  private File getXJustizNachricht(List<File> list) {
    if (list == null) {
      return null;
    }

    for (File file : list) {
      if ("xjustiz_nachricht.xml".equalsIgnoreCase(file.getName())) {
        return file;
      }
    }
    return null;
  }

  /**
   * Copies sender and receiver Aktenzeichen from the message header into the record's Nachricht;
   * any error is logged and leaves earlier values.
   */
  private void parseXJustizNachricht(File file) {
    if (file == null) {
      return;
    }

    try (FileInputStream fis = new FileInputStream(file)) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Parser hardening is applied before the factory builds a parser for the received file.
      SecurityUtils.protectFactoryAgainstXXE(dbf);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(fis);

      Element root = doc.getDocumentElement();

      XPath xpath = XPathFactory.newInstance().newXPath();

      // The leading // finds the header element at any depth; a STRING evaluation yields the text
      // of the first match in document order.
      XPathExpression expr = xpath.compile("//" + NODE_NACHRICHTENKOPF + "/" + NODE_AKTENZEICHEN_ABSENDER + "/text()");

      String value = (String)expr.evaluate(root.getOwnerDocument(), XPathConstants.STRING);

      // An absent element evaluates to an empty string, so this check keeps the value from the
      // parameter object.
      if (value != null && !value.isEmpty()) {
        pruefvermerk.getNachricht().setAbsenderAktenzeichen(value);
      }

      expr = xpath.compile("//" + NODE_NACHRICHTENKOPF + "/" + NODE_AKTENZEICHEN_EMPFAENGER + "/text()");

      value = (String)expr.evaluate(root.getOwnerDocument(), XPathConstants.STRING);

      if (value != null && !value.isEmpty()) {
        pruefvermerk.getNachricht().setEmpfaengerAktenzeichen(value);
      }
    } catch (Exception ex) {
      log.error("", ex);
    }
  }

  /**
   * The name is lowercased before a case-insensitive comparison, so any spelling of the protocol
   * file matches; the same name is on the ignore list.
   */
  private File getDeMailFile(List<File> list) {

    for (File file : list) {
      if ("De_Mail_Pruefprotokoll.xml".equalsIgnoreCase(file.getName().toLowerCase())) {
        return file;
      }
    }
    return null;
  }

  /**
   * The sender is always replaced by a new Visitenkarte built from the protocol, even when parsing
   * fails part-way and it stays partly filled.
   */
  private void parseDeMailFile(File file) {
    if (file == null) {
      return;
    }
    Visitenkarte absender = new Visitenkarte();

    try {
      Document doc = XML.fromStream(file);
      XPath xpath = XPathFactory.newInstance().newXPath();

      XPathExpression expr = xpath.compile("/protokoll/x-de-mail-authoritative/text()");
      String authoritative = (String)expr.evaluate(doc, XPathConstants.STRING);
      if (authoritative != null) {
        // Only "JA" in any case gives true; an absent element yields an empty string and so false.
        pruefvermerk.setDeMailMitAbsenderbestaetigung("JA".equalsIgnoreCase(authoritative));
      }
      expr = xpath.compile("/protokoll/date/text()");
      String eingangszeitpunkt = (String)expr.evaluate(doc, XPathConstants.STRING);
      // With XPath STRING results an absent node yields an empty string, never null.
      if (eingangszeitpunkt != null && !eingangszeitpunkt.isEmpty()) {
        // The weekday name in the pattern is parsed in the default locale.
        Date date = new SimpleDateFormat(RFC_822_DE_MAIL_DATE_FORMAT).parse(eingangszeitpunkt);
        pruefvermerk.setEingangszeitpunkt(date);
      }
      expr = xpath.compile("/protokoll/displayname-of-sender/text()");
      String displaynameOfSender = (String)expr.evaluate(doc, XPathConstants.STRING);
      if (displaynameOfSender != null && !displaynameOfSender.isEmpty()) {
        absender.setName(displaynameOfSender);
      }
      expr = xpath.compile("/protokoll/x-de-mail-sender/text()");
      String deMailSender = (String)expr.evaluate(doc, XPathConstants.STRING);
      if (deMailSender != null && !deMailSender.isEmpty()) {
        String name = absender.getName();
        // The De-Mail sender is put in front of an existing display name: sender "S" and display
        // name "N" give "S, N".
        absender.setName(!name.isEmpty() ? deMailSender + ", " + name : deMailSender);
      }

      expr = xpath.compile("/protokoll/x-de-mail-message-id/text()");
      String deMailMessageId = (String)expr.evaluate(doc, XPathConstants.STRING);

      if (deMailMessageId != null && !deMailMessageId.isEmpty()) {
        pruefvermerk.setNachrichtenkennzeichen(deMailMessageId);
      }

    } catch (Exception ex) {
      log.error("", ex);
    }
    pruefvermerk.setAbsender(absender);
  }

  /**
   * Filters only for De-Mail messages; the name is lowercased so any case of a listed name
   * matches.
   */
  private boolean shouldIgnore(String filename) {

    return pruefvermerk.isDeMailNachricht() && ignoreList.contains(filename.toLowerCase());
  }

  /**
   * Exact, case-sensitive file-name match among top-level documents; null if none.
   */
  private Dokument getDokument(String filename) {
    for (Dokument dokument : pruefvermerk.getDokumenten()) {
      if (dokument.getDateiName().equals(filename)) {
        return dokument;
      }
    }
    return null;
  }

  /**
   * Reopens the rendered PDF and saves it over the same file with language, viewer preferences,
   * XMP metadata and document info; errors are logged and leave the file as FOP wrote it.
   */
  private void setXMPMetadata(File file) {
    try (PDDocument doc = PDDocument.load(file))
    {
      XMPMetadata xmp = XMPMetadata.createXMPMetadata();

      PDDocumentCatalog catalog = doc.getDocumentCatalog();
      catalog.setLanguage("German");
      catalog.setViewerPreferences(new PDViewerPreferences(new COSDictionary()));
      catalog.getViewerPreferences().setDisplayDocTitle(true);

      // setLanguage above writes the same Lang entry, so this later value DE is the one saved.
      catalog.getCOSObject().setString(COSName.LANG, "DE");

      final String pdfaSchema = "pdfaSchema";
      final String pdfaProperty = "pdfaProperty";
      final String pdfuaid = "pdfuaid";
      final String pdfaid = "pdfaid";

      xmp.createAndAddPDFAExtensionSchemaWithDefaultNS();
      xmp.getPDFExtensionSchema()
         .addNamespace("http://www.aiim.org/pdfa/ns/schema#", pdfaSchema);
      xmp.getPDFExtensionSchema()
         .addNamespace("http://www.aiim.org/pdfa/ns/property#", pdfaProperty);
      xmp.getPDFExtensionSchema()
         .addNamespace("http://www.aiim.org/pdfa/ns/id/", pdfaid);
      xmp.getPDFExtensionSchema()
         .addNamespace("http://www.aiim.org/pdfua/ns/id/", pdfuaid);

      // Describes the pdfuaid namespace in PDF/A extension-schema form: schema name, namespace
      // URI, prefix and a property sequence.
      XMPSchema uaSchema = new XMPSchema(XMPMetadata.createXMPMetadata(), pdfaSchema, pdfaSchema, pdfaSchema);
      uaSchema.setTextPropertyValue("schema", "PDF/UA UA ID Schema");
      uaSchema.setTextPropertyValue("namespaceURI", "http://www.aiim.org/pdfua/ns/id/");
      uaSchema.setTextPropertyValue("prefix", pdfuaid);

      // Declares the "part" property of that namespace as an internal Integer, as the
      // extension-schema form requires for custom properties.
      XMPSchema uaProp = new XMPSchema(XMPMetadata.createXMPMetadata(), pdfaProperty, pdfaProperty, pdfaProperty);

      uaProp.setTextPropertyValue("name", "part");
      uaProp.setTextPropertyValue("valueType", "Integer");
      uaProp.setTextPropertyValue("category", "internal");
      uaProp.setTextPropertyValue("description", "Part of PDF/UA standard");

      uaSchema.addUnqualifiedSequenceValue("property", uaProp);

      xmp.getPDFExtensionSchema().addBagValue("schemas", uaSchema);

      // Identifies the output as PDF/A part 2 with conformance level A.
      PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
      id.setPart(2);
      id.setConformance("A");
      // Switches the extension schema's prefix so the part value set next is written under
      // pdfuaid, marking PDF/UA part 1.
      xmp.getPDFExtensionSchema().setPrefix(pdfuaid);
      xmp.getPDFExtensionSchema().setTextPropertyValue("part", "1");

      String title = res.getString("title");

      DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
      dc.setTitle(title);

      dc.addCreator(res.getString("application"));
      dc.addDate(Calendar.getInstance());
      dc.setFormat("application/pdf");

      // Creation and modification dates share one Calendar, so both carry the same instant.
      Calendar cal = Calendar.getInstance();
      PDDocumentInformation info = doc.getDocumentInformation();
      info.setCreationDate(cal);
      info.setModificationDate(cal);
      info.setAuthor(res.getString("application"));
      info.setProducer(res.getString("creator"));
      info.setCreator(res.getString("application"));
      info.setTitle(title);
      info.setSubject(title);

      XmpSerializer serializer = new XmpSerializer();
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
      {
        // Serialized with the XMP packet wrapper, then imported as the catalog's metadata stream.
        serializer.serialize(xmp, baos, true);

        PDMetadata metadata = new PDMetadata(doc);
        metadata.importXMPMetadata(baos.toByteArray());
        catalog.setMetadata(metadata);
        doc.save(file);
      }
    } catch (Exception ex) {
      log.error("", ex);
    }
  }

  /**
   * True only if the attachment of that name exists on disk and parses as CMS with enveloped
   * content; a missing file or a parse error gives false.
   */
  private boolean isEnveloped(String filename, PruefvermerkParameter controller) {
    log.info("{}", filename);

    File file = getAttachmentAsFile(filename, controller);
    if (file != null && file.exists()) {
      try {
        CMSSignedData s = new CMSSignedData(file);
        return s.hasEnvelopedContent();
      } catch (ParseException ex) {
        log.error("", ex);
        return false;
      }
    }
    return false;
  }

  /**
   * Only the first content name is considered: it returns the matching attachment, or else a File
   * for that bare name that need not exist. Null comes only from a null or empty name list.
   */
  private File getSignedData(CAdESSignatureValidationResult cades,
                             PruefvermerkParameter controller)
  {
    List<String> contentNames = cades.getContentNames();
    if (contentNames == null) {
      return null;
    }

    for (String filename : contentNames) {
      File file = getAttachmentAsFile(filename, controller);
      if (file != null && file.exists()) {
        return file;
      } else {
        return new File(filename);
      }
    }
    return null;
  }

  /**
   * Marks the document's check as undetermined when no CVS URL is known or when the overall
   * messages report a broken CVS signature or missing revocation values; it never clears a code
   * set earlier.
   */
  private void checkNotReachable(final Dokument dokument, SignatureValidationResult signatureValidationResult) {

    final PublicKeyCertificateValidationResult svr = signatureValidationResult.getSigningCertificateValidationResult();
    if (svr == null) {
      return;
    }
    String cvsURL = svr.getCvsURL();

    if (cvsURL == null || cvsURL.trim().isEmpty()) {
      dokument.setPruefergebnisCode(PruefergebnisCode.pruefung_unbestimmt);
      return;
    }

    List<? extends ValidationMessageCode> list = signatureValidationResult.getOverallResult(true).getMessages();

    if (list != null && !list.isEmpty()) {
      for (ValidationMessageCode msg : list) {
        log.info(msg.getMessageCode());

        if ("cvs_signature_broken".equals(msg.getMessageCode())) {
          dokument.setPruefergebnisCode(PruefergebnisCode.pruefung_unbestimmt);
        }
        if ("revocation_values_not_found".equals(msg.getMessageCode())
            || "revocation_values_not_found_only_ocsp".equals(msg.getMessageCode()))
        {
          dokument.setPruefergebnisCode(PruefergebnisCode.pruefung_unbestimmt);
        }
      }
    }
  }

  /**
   * Groups by content-data name ignoring case, so "A.pdf" and "a.PDF" become one entry; sorting by
   * file name makes the order independent of the grouping map.
   */
  private List<Dokument> deduplicate(Stream<Dokument> doks) {
    return doks.collect(Collectors.groupingBy(d -> d.getInhaltsdaten().toLowerCase()))
               .values()
               .stream()
               .map(this::merge)
               .sorted(Comparator.comparing(Dokument::getDateiName))
               .collect(Collectors.toList());
  }

  /**
   * Keeps the first entry of a group and passes signers from the group's entries to it through
   * addSigner; all other fields of later entries are dropped.
   */
  private Dokument merge(List<Dokument> documents) {
    Dokument doc = documents.get(0);

    if (documents.size() == 1) {
      return doc;
    }

    documents.stream().map(Dokument::getSignaturList).flatMap(Collection::stream).forEach(doc::addSigner);

    return doc;
  }

}
