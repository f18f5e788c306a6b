/*
 * Decides whether PDF documents were signed as a whole, or changed only in secure ways after their
 * last signature, and reports the first PDF that fails. getInterpretedResult walks the contained
 * objects of an OSCI result and their included files, and goes one level into ZIP results; it
 * passes every PAdES result it finds to getPdfInterpretedResult, while a PAdES result given
 * directly is judged on its own. Each PDF that has a signed revision writes its outcome into
 * majorTotalResult, so the field holds the most recent verdict. isWholeDocumentSigned applies the
 * same test as a boolean and leaves that field untouched.
 */
package de.drariren.gcf.csl.report;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.ObjectValidationResult;
import de.drariren.csl.uom.validate.ResultInterpreter;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.ValidationResult;
import de.drariren.csl.validate.svp.OSCIDocumentValidationResult;
import de.drariren.csl.validate.svp.PAdESDocumentValidationResult;
import de.drariren.csl.validate.svp.PAdESRevisionValidationResult;
import de.drariren.csl.validate.svp.ZipDocumentValidationResult;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * check that the whole document is signed
 */
@Slf4j
public class WholeDocumentSignedCheck implements ResultInterpreter
{
  /**
   * Starts as NOT_VALIDATED and is overwritten by every PDF judged, across all calls, because
   * nothing resets it; a PDF without a signed revision leaves it unchanged.
   */
  @Getter
  private MajorTotalResult majorTotalResult = MajorTotalResult.NOT_VALIDATED;

  @Override
  public String getDescriptionMsgCode()
  {
    return "functional.test.wholeOrSecurePDF.signed.description";
  }

  @Override
  public ValidationResult getInterpretedResult(final ObjectValidationResult validationResult)
  {
    log.info("");
    // For OSCI input only a TOTAL_FAILED ends the walk early; passing PDFs are not returned, so
    // when nothing fails, control reaches the NOT_VALIDATED return at the end.
    if (validationResult instanceof OSCIDocumentValidationResult osciValidationResult)
    {
      List<? extends ObjectValidationResult> list = osciValidationResult.getResultsForContainedObjects();
      for (ObjectValidationResult objectValidationResult : list)
      {
        log.info("parsing coco {}", objectValidationResult.getObjectName());
        var ovr = objectValidationResult.getIncludedFileValidationResults();
        for (var content : ovr)
        {
          log.info("parsing content {}", content.getObjectName());
          if (content instanceof PAdESDocumentValidationResult pvr)
          {
            var vr = getPdfInterpretedResult(pvr);
            if (vr.getMajor() == MajorTotalResult.TOTAL_FAILED)
            {
              return vr;
            }
          }
          else if (content instanceof ZipDocumentValidationResult zipValidationResult)
          {
            // Only the direct entries of the ZIP result are inspected, and entries that are not
            // PAdES results are skipped.
            var zipEntries = zipValidationResult.getIncludedFileValidationResults();
            for (var r : zipEntries)
            {
              if (r instanceof PAdESDocumentValidationResult padesValidationResult)
              {
                log.info("parsing zip entry {}", r.getObjectName());
                var vr = getPdfInterpretedResult(padesValidationResult);
                if (vr.getMajor() == MajorTotalResult.TOTAL_FAILED)
                {
                  return vr;
                }
              }
            }
          }
        }
      }
    }
    else if (validationResult instanceof PAdESDocumentValidationResult padesValidationResult)
    {
      // A standalone PAdES result is returned as judged, whether that is passed, failed or not
      // validated.
      return getPdfInterpretedResult(padesValidationResult);
    }
    return SVPFactory.create(MajorTotalResult.NOT_VALIDATED, (MinorResult)null);
  }

  private ValidationResult getPdfInterpretedResult(PAdESDocumentValidationResult padesValidationResult)
  {
    log.info("parsing file {}", padesValidationResult.getObjectName());
    // The helper is called by its full name because it lives in a library class with the same
    // simple name as this one.
    PAdESRevisionValidationResult lastSignedRevision = de.drariren.csl.pades.functional.WholeDocumentSignedCheck.getLastSignedRevision(padesValidationResult);
    if (lastSignedRevision != null)
    {
      Boolean wholeDocumentSigned = lastSignedRevision.isWholeDocumentSigned();
      Boolean lastHavingOnlySecureChanges = lastSignedRevision.isLastHavingOnlySecureChanges();
      // Both flags must be non-null; if either is null, the revision fails with the "neither" key,
      // for example whole=null and secure=true give TOTAL_FAILED.
      if (wholeDocumentSigned != null && lastHavingOnlySecureChanges != null)
      {
        // Whole-document signing is tested first, so a revision that has both flags true reports
        // the "whole" key.
        if (wholeDocumentSigned)
        {
          this.majorTotalResult = MajorTotalResult.TOTAL_PASSED;
          return SVPFactory.create(MajorTotalResult.TOTAL_PASSED, null,
                                   new String[] {"functional.test.wholeOrSecurePDF.signed.whole"});
        }
        if (lastHavingOnlySecureChanges)
        {
          this.majorTotalResult = MajorTotalResult.TOTAL_PASSED;
          return SVPFactory.create(MajorTotalResult.TOTAL_PASSED, null,
                                   new String[] {"functional.test.wholeOrSecurePDF.signed.secure"});
        }
        this.majorTotalResult = MajorTotalResult.TOTAL_FAILED;
        return SVPFactory.create(MajorTotalResult.TOTAL_FAILED, null,
                                 new String[] {"functional.test.wholeOrSecurePDF.signed.neither"});
      }
      this.majorTotalResult = MajorTotalResult.TOTAL_FAILED;
      return SVPFactory.create(MajorTotalResult.TOTAL_FAILED, null,
                               new String[] {"functional.test.wholeOrSecurePDF.signed.neither"});
    }
    // Without any signed revision the PDF is not judged, and majorTotalResult keeps its earlier
    // value.
    return SVPFactory.create(MajorTotalResult.NOT_VALIDATED, (MinorResult)null);
  }

  @Override
  public ResourceBundle getResourceBundle(Locale locale)
  {
    return ResourceBundle.getBundle("i18n.functional_validations", locale);
  }

  @Override
  public boolean useResourceBundleForMajorResult()
  {
    return false;
  }

  /**
   * check if whole last signed revision is signed.
   * 
   * @param padesValidationResult the PAdES document validation result
   * @return false only if the last signed revision neither covers the whole document nor has only
   *         secure changes after it, otherwise true
   */
  public boolean isWholeDocumentSigned(PAdESDocumentValidationResult padesValidationResult)
  {
    PAdESRevisionValidationResult lastSignedRevision = de.drariren.csl.pades.functional.WholeDocumentSignedCheck.getLastSignedRevision(padesValidationResult);
    // This method answers true when no signed revision exists and also when either flag is null,
    // whereas getPdfInterpretedResult gives NOT_VALIDATED and TOTAL_FAILED in those same cases.
    if (lastSignedRevision == null)
    {
      return true;
    }
    Boolean wholeDocumentSigned = lastSignedRevision.isWholeDocumentSigned();
    Boolean lastHavingOnlySecureChanges = lastSignedRevision.isLastHavingOnlySecureChanges();
    if (wholeDocumentSigned != null && lastHavingOnlySecureChanges != null)
    {
      return wholeDocumentSigned || lastHavingOnlySecureChanges;
    }
    return true;
  }

}
