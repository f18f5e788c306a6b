/*
 * Gives a positive verdict only for an OSCI document that has no signatures and whose overall
 * major result is TOTAL_PASSED or absent. Every other case yields NOT_VALIDATED with no message.
 * CslReport adds this check when no Uebermittlungsweg is known, and afterwards reads
 * majorTotalResult through the Lombok getter.
 */
package de.drariren.gcf.csl.report;

import de.drariren.csl.result.ObjectValidationResultWalker;
import de.drariren.csl.result.SignatureCollectingResultVisitor;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.ObjectValidationResult;
import de.drariren.csl.uom.validate.ResultInterpreter;
import de.drariren.csl.uom.validate.SignatureValidationResult;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.NestedResultCumulationInstruction;
import de.drariren.csl.uom.validate.commons.ValidationResult;
import de.drariren.csl.validate.svp.OSCIDocumentValidationResult;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Prüfung von unsignierten OSCI-Containern
 *
 */
@Getter
@Slf4j
public class UnsignedContainerCheck implements ResultInterpreter
{

  private static final ResourceBundle resources = ResourceBundle.getBundle(UnsignedContainerCheck.class.getName());

  /** Major Result of this check - DEFAULT: NOT_VALIDATED */
  private MajorTotalResult majorTotalResult = MajorTotalResult.NOT_VALIDATED;


  /**
   * {@inheritDoc} Here: Key for internationalized description text
   */
  @Override
  public String getDescriptionMsgCode()
  {
    return "unsignedOSCI.description";
  }

  /**
   * Liefert TOTAL_PASSED, wenn ein OSCI-Dokument keine Signaturen enthält und sonst fehlerfrei geprüft wurde,
   * andernfalls NOT_VALIDATED.
   *
   * @param validationResult the Validation to interpret
   * @return a interpreted Version of a{@link ValidationResult}
   */
  @Override
  public ValidationResult getInterpretedResult(final ObjectValidationResult validationResult)
  {
    log.info("");

    // Any other result type, and null, fails this test and ends in NOT_VALIDATED.
    if (validationResult instanceof OSCIDocumentValidationResult)
    {
      OSCIDocumentValidationResult osciValidationResult = (OSCIDocumentValidationResult)validationResult;
      SignatureCollectingResultVisitor visitor = new SignatureCollectingResultVisitor();
      // Unlike AllSignaturesCheck, this walks the cast OSCI result with the typed walker.
      ObjectValidationResultWalker<OSCIDocumentValidationResult> wl = new ObjectValidationResultWalker<>();
      wl.walkResult(osciValidationResult, visitor);
      List<SignatureValidationResult> signatureValidationResults = visitor.getSignatureValidationResults();
      // Read from the whole document's result, not from any single signature.
      CumulatedValidationResult overallResult = validationResult.getOverallResult(NestedResultCumulationInstruction.INCLUDE_MAJOR);

      // Both conditions must hold. Example: an OSCI document with one signature, or one whose
      // major result is INDETERMINATE, falls through to NOT_VALIDATED.
      if ((signatureValidationResults == null || signatureValidationResults.isEmpty()) && (overallResult == null
        || overallResult.getMajor() == MajorTotalResult.TOTAL_PASSED))
      {
        // The field is written only here. An instance stays NOT_VALIDATED until it reaches this
        // branch, and stays TOTAL_PASSED once it has.
        this.majorTotalResult = MajorTotalResult.TOTAL_PASSED;
        return SVPFactory.create(MajorTotalResult.TOTAL_PASSED, null, new String[]{"unsignedOSCI.notSigned"});
      }
    }
    return SVPFactory.create(MajorTotalResult.NOT_VALIDATED, (MinorResult) null);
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

}
