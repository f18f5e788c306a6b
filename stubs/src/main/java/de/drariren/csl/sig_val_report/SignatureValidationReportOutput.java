/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): writes the validation
 * protocol as XML, one element per document, signature, certificate and check, with the result
 * names, message codes and their texts.
 */
package de.drariren.csl.sig_val_report;

import de.drariren.csl.uom.output.LayoutException;
import de.drariren.csl.uom.output.OutputPlugin;
import de.drariren.csl.uom.validate.ResultInterpreter;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.NestedResultCumulationInstruction;
import de.drariren.csl.uom.validate.commons.ValidationResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.PAdESDocumentValidationResult;
import de.drariren.csl.validate.svp.PAdESRevisionValidationResult;
import de.drariren.csl.validate.svp.PublicKeyCertificateValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SignatureValidationReportOutput extends OutputPlugin {

  public SignatureValidationReportOutput() {

    super(Locale.getDefault());
  }

  @Override
  public void layout(ValidateResponse response, OutputStream out) throws LayoutException, IOException {

    try {
      XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
      w.writeStartDocument("UTF-8", "1.0");
      w.writeStartElement("ValidationReport");
      w.writeAttribute("validationDate", iso(validationDate(response)));
      w.writeAttribute("created", iso(new Date()));
      writeResult(w, "OverallResult", response.getOverallResult(true));
      for (ResultInterpreter interpreter : getResultInterpreter()) {
        ValidationResult interpreted = interpreter.getInterpretedResult(response.getDocumentValidationResult());
        ResourceBundle bundle = interpreter.getResourceBundle(locale);
        w.writeStartElement("Interpretation");
        w.writeAttribute("description", lookup(bundle, interpreter.getDescriptionMsgCode()));
        w.writeAttribute("result", interpreted.getMajor().name());
        for (String code : interpreted.getMessageCodes()) {
          w.writeStartElement("Message");
          w.writeAttribute("code", code);
          w.writeCharacters(lookup(bundle, code));
          w.writeEndElement();
        }
        w.writeEndElement();
      }
      writeDocument(w, response.getDocumentValidationResult());
      w.writeEndElement();
      w.writeEndDocument();
      w.flush();
    } catch (XMLStreamException ex) {
      throw new LayoutException("cannot write the XML protocol", ex);
    }
  }

  private void writeDocument(XMLStreamWriter w, ObjectValidationResult document) throws XMLStreamException {

    w.writeStartElement("Document");
    w.writeAttribute("name", String.valueOf(document.getObjectName()));
    w.writeAttribute("type", document.getObjectTypeID());
    writeResult(w, "DocumentResult", document.getOverallResult(false));
    if (document instanceof PAdESDocumentValidationResult) {
      PAdESDocumentValidationResult pdf = (PAdESDocumentValidationResult) document;
      for (PAdESRevisionValidationResult revision : pdf.getRevisionValidationResults()) {
        w.writeEmptyElement("Revision");
        w.writeAttribute("number", String.valueOf(revision.getRevision()));
        w.writeAttribute("field", String.valueOf(revision.getFieldName()));
        w.writeAttribute("signedLength", String.valueOf(revision.getSignedLength()));
        w.writeAttribute("documentLength", String.valueOf(pdf.getDocumentLength()));
        w.writeAttribute("wholeDocumentSigned", String.valueOf(revision.isWholeDocumentSigned()));
        w.writeAttribute("onlySecureChangesAfter", String.valueOf(revision.isLastHavingOnlySecureChanges()));
      }
    }
    for (SignatureValidationResult svr : document.getSignatureValidationResults()) {
      if (svr instanceof PublicKeyCertificateValidationResult) {
        writeCertificate(w, (PublicKeyCertificateValidationResult) svr);
        continue;
      }
      w.writeStartElement("Signature");
      w.writeAttribute("format", svr.getSignatureFormat());
      writeResult(w, "SignatureResult", svr.getOverallResult(NestedResultCumulationInstruction.INCLUDE_MAJOR));
      writeText(w, "Signer", svr.getSignerName());
      writeText(w, "ClaimedSigningTime", svr.getClaimedSigningTime() == null ? null : iso(svr.getClaimedSigningTime()));
      if (svr.getTimestampCheck() != null) {
        w.writeStartElement("Timestamp");
        if (svr.getTimestampTime() != null) {
          w.writeAttribute("time", iso(svr.getTimestampTime()));
        }
        writeResult(w, "TimestampCheck", svr.getTimestampCheck());
        w.writeEndElement();
      }
      writeResult(w, "SignatureMathCheck", svr.getSignatureMathCheck());
      if (svr.getSigningCertificateValidationResult() != null) {
        writeCertificate(w, svr.getSigningCertificateValidationResult());
      }
      w.writeEndElement();
    }
    for (ObjectValidationResult included : document.getIncludedFileValidationResults()) {
      writeDocument(w, included);
    }
    w.writeEndElement();
  }

  private void writeCertificate(XMLStreamWriter w, PublicKeyCertificateValidationResult pkc) throws XMLStreamException {

    w.writeStartElement("Certificate");
    w.writeAttribute("subject", pkc.getCertificate().getSubjectX500Principal().getName());
    w.writeAttribute("issuer", pkc.getCertificate().getIssuerX500Principal().getName());
    w.writeAttribute("serialNumber", pkc.getCertificate().getSerialNumber().toString(16).toUpperCase(Locale.ROOT));
    w.writeAttribute("notBefore", iso(pkc.getCertificate().getNotBefore()));
    w.writeAttribute("notAfter", iso(pkc.getCertificate().getNotAfter()));
    w.writeAttribute("validationDate", iso(pkc.getValidationDate()));
    writeResult(w, "CertificateResult", pkc.getOverallResult(NestedResultCumulationInstruction.INCLUDE_MAJOR));
    writeResult(w, "ValidityCheck", pkc.getValidityCheck());
    writeResult(w, "IssuerSignatureCheck", pkc.getSignatureMathCheck());
    writeResult(w, "ChainCheck", pkc.getChainCheck());
    w.writeEndElement();
  }

  private void writeResult(XMLStreamWriter w, String name, ValidationResult result) throws XMLStreamException {

    if (result == null) {
      return;
    }
    w.writeStartElement(name);
    w.writeAttribute("major", result.getMajor().name());
    for (String code : result.getMessageCodes()) {
      w.writeStartElement("Message");
      w.writeAttribute("code", code);
      w.writeCharacters(text(code));
      w.writeEndElement();
    }
    w.writeEndElement();
  }

  private static void writeText(XMLStreamWriter w, String name, String value) throws XMLStreamException {

    if (value != null) {
      w.writeStartElement(name);
      w.writeCharacters(value);
      w.writeEndElement();
    }
  }

  private static String lookup(ResourceBundle bundle, String key) {

    try {
      return bundle == null || key == null ? String.valueOf(key) : bundle.getString(key);
    } catch (MissingResourceException ex) {
      return key;
    }
  }

  private static String iso(Date date) {

    return Instant.ofEpochMilli(date.getTime()).toString();
  }
}
