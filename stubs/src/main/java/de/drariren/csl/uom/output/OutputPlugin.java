/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the base of the
 * protocol writers (HTML, PDF, XML). It runs the result interpreters on the document result and
 * turns the response into titled sections of labelled lines, which the writers print.
 */
package de.drariren.csl.uom.output;

import de.drariren.csl.uom.validate.ResultInterpreter;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.NestedResultCumulationInstruction;
import de.drariren.csl.uom.validate.commons.ValidationResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.PAdESDocumentValidationResult;
import de.drariren.csl.validate.svp.PAdESRevisionValidationResult;
import de.drariren.csl.validate.svp.PublicKeyCertificateValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;
import de.drariren.csl.validate.svp.ValidateResponseImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class OutputPlugin {

  /** Setting: print a summary (file, validation date, overall result) first. */
  public static final String SUMMARY_INSPECTION = "summary_inspection";

  private static final String BUNDLE = "de.drariren.csl.uom.output.protocol";

  protected final Locale locale;

  private final ResourceBundle texts;

  private List<ResultInterpreter> resultInterpreter = Collections.emptyList();

  private Map<String, Object> additionalSettings = new HashMap<>();

  protected OutputPlugin(Locale locale) {

    this.locale = locale == null ? Locale.getDefault() : locale;
    this.texts = ResourceBundle.getBundle(BUNDLE, this.locale);
  }

  public void setResultInterpreter(List<ResultInterpreter> resultInterpreter) {

    this.resultInterpreter = resultInterpreter == null ? Collections.emptyList() : new ArrayList<>(resultInterpreter);
  }

  public void setAdditionalSettings(Map<String, Object> additionalSettings) {

    this.additionalSettings = additionalSettings == null ? new HashMap<>() : new HashMap<>(additionalSettings);
  }

  /**
   * Writes the protocol of the response. The result interpreters are run here, so their state is
   * set afterwards.
   */
  public abstract void layout(ValidateResponse response, OutputStream out) throws LayoutException, IOException;

  protected boolean isSet(String setting) {

    return Boolean.TRUE.equals(additionalSettings.get(setting));
  }

  protected List<ResultInterpreter> getResultInterpreter() {

    return resultInterpreter;
  }

  /**
   * @return the text of a key of the protocol bundle, filled with the arguments; an unknown key
   *         stays as it is
   */
  protected String text(String key, Object... args) {

    String pattern;
    try {
      pattern = texts.getString(key);
    } catch (MissingResourceException ex) {
      return key;
    }
    return args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
  }

  protected String majorText(MajorTotalResult major) {

    return text("major." + (major == null ? MajorTotalResult.NOT_VALIDATED : major).name());
  }

  protected String date(Date date) {

    return date == null ? text("protocol.none") : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, locale).format(date);
  }

  /**
   * @return the major result's text followed by the explanations of the result's message codes
   */
  protected String resultText(ValidationResult result) {

    if (result == null) {
      return majorText(MajorTotalResult.NOT_VALIDATED);
    }
    StringBuilder sb = new StringBuilder(majorText(result.getMajor()));
    for (String code : result.getMessageCodes()) {
      sb.append(" \u2013 ").append(text(code));
    }
    return sb.toString();
  }

  /**
   * @return the validation date of a response of the local engine, else now
   */
  protected static Date validationDate(ValidateResponse response) {

    return response instanceof ValidateResponseImpl ? ((ValidateResponseImpl) response).getValidationDate() : new Date();
  }

  /**
   * Builds the protocol: title line, summary (if asked for), the lines of the result interpreters
   * and a section per document and per signature.
   */
  protected List<Section> buildSections(ValidateResponse response) {

    List<Section> sections = new ArrayList<>();
    ObjectValidationResult document = response.getDocumentValidationResult();
    MajorTotalResult overall = response.getOverallResult(true).getMajor();

    if (isSet(SUMMARY_INSPECTION)) {
      Section summary = new Section(1, text("protocol.summary"), overall);
      summary.add(text("protocol.file"), document.getObjectName(), null);
      summary.add(text("protocol.validationDate"), date(validationDate(response)), null);
      summary.add(text("protocol.overall"), resultText(response.getOverallResult(true)), overall);
      sections.add(summary);
    }
    if (!resultInterpreter.isEmpty()) {
      Section checks = new Section(1, text("protocol.checks"), null);
      for (ResultInterpreter interpreter : resultInterpreter) {
        ValidationResult interpreted = interpreter.getInterpretedResult(document);
        ResourceBundle bundle = interpreter.getResourceBundle(locale);
        StringBuilder value = new StringBuilder();
        if (interpreter.useResourceBundleForMajorResult()) {
          value.append(lookup(bundle, interpreted.getMajor().name(), majorText(interpreted.getMajor())));
        } else {
          value.append(majorText(interpreted.getMajor()));
        }
        for (String code : interpreted.getMessageCodes()) {
          value.append(" \u2013 ").append(lookup(bundle, code, code));
        }
        checks.add(lookup(bundle, interpreter.getDescriptionMsgCode(), interpreter.getDescriptionMsgCode()), value.toString(),
                   interpreted.getMajor());
      }
      sections.add(checks);
    }
    addDocument(sections, document, 1, response);
    return sections;
  }

  private static String lookup(ResourceBundle bundle, String key, String fallback) {

    try {
      return bundle == null || key == null ? fallback : bundle.getString(key);
    } catch (MissingResourceException ex) {
      return fallback;
    }
  }

  private void addDocument(List<Section> sections, ObjectValidationResult document, int level, ValidateResponse response) {

    MajorTotalResult major = document.getOverallResult(false).getMajor();
    Section section = new Section(level, text(level == 1 ? "protocol.document" : "protocol.includedDocument", document.getObjectName()), major);
    section.add(text("protocol.documentType"), text("type." + document.getObjectTypeID()), null);
    section.add(text("protocol.signatureCount"), String.valueOf(document.getSignatureValidationResults().size()), null);
    section.add(text("protocol.result"), resultText(document.getOverallResult(false)), major);
    if (document instanceof PAdESDocumentValidationResult) {
      PAdESDocumentValidationResult pdf = (PAdESDocumentValidationResult) document;
      for (PAdESRevisionValidationResult revision : pdf.getRevisionValidationResults()) {
        section.add(text("protocol.revision", revision.getRevision()),
                    text("protocol.revision.text", revision.getFieldName(), revision.getSignedLength(), pdf.getDocumentLength(),
                         yesNo(revision.isWholeDocumentSigned()), yesNo(revision.isLastHavingOnlySecureChanges())),
                    null);
      }
    }
    sections.add(section);

    int number = 1;
    for (SignatureValidationResult svr : document.getSignatureValidationResults()) {
      addSignature(sections, svr, number++, level + 1);
    }
    for (ObjectValidationResult included : document.getIncludedFileValidationResults()) {
      addDocument(sections, included, level + 1, response);
    }
  }

  private void addSignature(List<Section> sections, SignatureValidationResult svr, int number, int level) {

    MajorTotalResult major = svr.getOverallResult(NestedResultCumulationInstruction.INCLUDE_MAJOR).getMajor();
    if (svr instanceof PublicKeyCertificateValidationResult) {
      Section section = new Section(level, text("protocol.certificate.title", svr.getSignerName()), major);
      addCertificate(section, (PublicKeyCertificateValidationResult) svr);
      section.add(text("protocol.result"), majorText(major), major);
      sections.add(section);
      return;
    }
    Section section = new Section(level, text("protocol.signature", number, svr.getSignerName()), major);
    section.add(text("protocol.format"), svr.getSignatureFormat(), null);
    section.add(text("protocol.signer"), svr.getSignerName() == null ? text("protocol.none") : svr.getSignerName(), null);
    section.add(text("protocol.signingTime"), date(svr.getClaimedSigningTime()), null);
    if (svr.getTimestampCheck() != null) {
      section.add(text("protocol.timestamp"), date(svr.getTimestampTime()) + " \u2013 " + resultText(svr.getTimestampCheck()),
                  svr.getTimestampCheck().getMajor());
    }
    section.add(text("protocol.mathCheck"), resultText(svr.getSignatureMathCheck()),
                svr.getSignatureMathCheck() == null ? null : svr.getSignatureMathCheck().getMajor());
    if (svr.getSigningCertificateValidationResult() == null) {
      section.add(text("protocol.certificate"), text("signature.math.certificateMissing"), MajorTotalResult.INDETERMINATE);
    } else {
      addCertificate(section, svr.getSigningCertificateValidationResult());
    }
    section.add(text("protocol.result"), majorText(major), major);
    sections.add(section);
  }

  private void addCertificate(Section section, PublicKeyCertificateValidationResult pkc) {

    section.add(text("protocol.cert.subject"), pkc.getCertificate().getSubjectX500Principal().getName(), null);
    section.add(text("protocol.cert.issuer"), pkc.getCertificate().getIssuerX500Principal().getName(), null);
    section.add(text("protocol.cert.serial"), pkc.getCertificate().getSerialNumber().toString(16).toUpperCase(Locale.ROOT), null);
    section.add(text("protocol.cert.validity"), date(pkc.getCertificate().getNotBefore()) + " \u2013 " + date(pkc.getCertificate().getNotAfter()),
                null);
    section.add(text("protocol.cert.validityCheck", date(pkc.getValidationDate())), resultText(pkc.getValidityCheck()),
                pkc.getValidityCheck().getMajor());
    section.add(text("protocol.cert.signatureCheck"), resultText(pkc.getSignatureMathCheck()), pkc.getSignatureMathCheck().getMajor());
    section.add(text("protocol.cert.chainCheck"), resultText(pkc.getChainCheck()), pkc.getChainCheck().getMajor());
  }

  private String yesNo(Boolean value) {

    return text(Boolean.TRUE.equals(value) ? "protocol.yes" : "protocol.no");
  }

  /**
   * A titled part of the protocol; level 1 is a document, deeper levels are its signatures and
   * included files.
   */
  protected static final class Section {

    public final int level;

    public final String title;

    /** The section's result, or null for none. */
    public final MajorTotalResult major;

    public final List<Row> rows = new ArrayList<>();

    Section(int level, String title, MajorTotalResult major) {

      this.level = level;
      this.title = title;
      this.major = major;
    }

    void add(String label, String value, MajorTotalResult rowMajor) {

      rows.add(new Row(label, value, rowMajor));
    }
  }

  /**
   * A labelled line; major is the result the line reports, or null.
   */
  protected static final class Row {

    public final String label;

    public final String value;

    public final MajorTotalResult major;

    Row(String label, String value, MajorTotalResult major) {

      this.label = label;
      this.value = value;
      this.major = major;
    }
  }
}
