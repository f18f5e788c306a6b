/*
 * Condenses the results of every signature found in a document's validation tree into one major
 * result and a message code. getInterpretedResult collects the signatures with a visitor and
 * merges their major results with MajorTotalResult.max. It stores the total in majorTotalResult
 * and returns it built through SVPFactory. CslReport reads the stored value back through
 * getMajorTotalResult after a report plugin has used this interpreter.
 */
package de.drariren.gcf.csl.report;

import de.drariren.csl.result.SignatureCollectingResultVisitor;
import de.drariren.csl.result.UntypedObjectValidationResultWalker;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.ObjectValidationResult;
import de.drariren.csl.uom.validate.ResultInterpreter;
import de.drariren.csl.uom.validate.SignatureValidationResult;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.NestedResultCumulationInstruction;
import de.drariren.csl.uom.validate.commons.ValidationResult;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * "Alle Signaturen" prüfen
 *
 */
@Slf4j
public class AllSignaturesCheck implements ResultInterpreter
{

  /**
   * Loaded once per class from the bundle whose base name is this class's fully qualified name.
   * getResourceBundle returns it for every locale.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(AllSignaturesCheck.class.getName());

  /** Major Result that summarizes all signatures - DEFAULT: NOT_VALIDATED */
  private MajorTotalResult majorTotalResult = MajorTotalResult.NOT_VALIDATED;

  /**
   * {@inheritDoc} Here: Key for internationalized description text
   */
  @Override
  public String getDescriptionMsgCode()
  {
    return "allSignatures.description";
  }

  /**
   * Sammelt alle Signaturprüfergebnisse und fasst deren Major-Ergebnisse zum schlechtesten Ergebnis zusammen.
   * Ohne Signaturen ist das Ergebnis NOT_VALIDATED.
   *
   * @param validationResult the Validation to interpret
   * @return a interpreted Version of a{@link ValidationResult}
   */
  @Override
  public ValidationResult getInterpretedResult(final ObjectValidationResult validationResult)
  {
    log.info("");

    UntypedObjectValidationResultWalker walker = new UntypedObjectValidationResultWalker();
    SignatureCollectingResultVisitor visitor = new SignatureCollectingResultVisitor();
    // The visitor gathers the SignatureValidationResult objects that the walker hands it. The list
    // is read only after the walk is complete.
    walker.walkResult(validationResult, visitor);
    List<SignatureValidationResult> signatureValidationResults = visitor.getSignatureValidationResults();

    if (signatureValidationResults != null && !signatureValidationResults.isEmpty())
    {
      // Starting from TOTAL_PASSED, the loop merges in each signature's major result through max.
      // Any one signature can therefore change the total, while a list where every signature
      // passes stays TOTAL_PASSED.
      this.majorTotalResult = MajorTotalResult.TOTAL_PASSED;
      for (SignatureValidationResult svr : signatureValidationResults)
      {
        CumulatedValidationResult overallResult = svr.getOverallResult(NestedResultCumulationInstruction.INCLUDE_MAJOR);
        MajorTotalResult major = overallResult.getMajor();
        this.majorTotalResult = MajorTotalResult.max(this.majorTotalResult, major);
      }

      String msgCode = selectMsgCode(this.majorTotalResult);

      return SVPFactory.create(this.majorTotalResult, null, new String[]{msgCode});
    }
    else
    {
      // With no signatures, the answer is NOT_VALIDATED with no message. This branch leaves
      // majorTotalResult untouched, so a fresh instance still reports NOT_VALIDATED.
      return SVPFactory.create(MajorTotalResult.NOT_VALIDATED, (MinorResult) null);
    }
  }

  /**
   * Maps the three major results that have texts to bundle keys. Any other value, such as
   * NOT_VALIDATED, yields null, which then becomes the only entry of the message array.
   */
  private String selectMsgCode(MajorTotalResult current)
  {
    String msgCode = null;
    switch (current)
    {
      case INDETERMINATE:
        msgCode = "allSignatures.indeterminate";
        break;
      case TOTAL_FAILED:
        msgCode = "allSignatures.invalid";
        break;
      case TOTAL_PASSED:
        msgCode = "allSignatures.valid";
        break;
      default:
        break;
    }
    return msgCode;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResourceBundle getResourceBundle(final Locale l)
  {
    return resources;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean useResourceBundleForMajorResult()
  {
    // We build the final message code solely on our own
    return false;
  }

  /**
   * @return the majorTotalResult
   */
  public MajorTotalResult getMajorTotalResult()
  {
    return majorTotalResult;
  }
}
