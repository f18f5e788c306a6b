/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the validation result of
 * one document, as the local validation engine (ValidateProcessorImpl) fills it.
 */
package de.drariren.csl.validate.svp;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.NestedResultCumulationInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectValidationResult implements de.drariren.csl.uom.validate.ObjectValidationResult {

  private final String objectName;

  private final String objectTypeID;

  private final List<SignatureValidationResult> signatureValidationResults = new ArrayList<>();

  private final List<ObjectValidationResult> includedFileValidationResults = new ArrayList<>();

  public ObjectValidationResult(String objectName, String objectTypeID) {

    this.objectName = objectName;
    this.objectTypeID = objectTypeID;
  }

  @Override
  public String getObjectName() {

    return objectName;
  }

  /**
   * @return "CMS", "PDF", "X509" or the type of a subclass
   */
  public String getObjectTypeID() {

    return objectTypeID;
  }

  @Override
  public List<SignatureValidationResult> getSignatureValidationResults() {

    return Collections.unmodifiableList(signatureValidationResults);
  }

  @Override
  public List<ObjectValidationResult> getIncludedFileValidationResults() {

    return Collections.unmodifiableList(includedFileValidationResults);
  }

  void addSignatureValidationResult(SignatureValidationResult result) {

    signatureValidationResults.add(result);
  }

  void addIncludedFileValidationResult(ObjectValidationResult result) {

    includedFileValidationResults.add(result);
  }

  /**
   * The worst overall result of the signatures and, if asked for, of the included files. A
   * document without any signature is NOT_VALIDATED.
   */
  public CumulatedValidationResult getOverallResult(boolean includeIncludedFiles) {

    MajorTotalResult major = MajorTotalResult.NOT_VALIDATED;
    for (SignatureValidationResult svr : signatureValidationResults) {
      major = MajorTotalResult.max(major, svr.getOverallResult(NestedResultCumulationInstruction.INCLUDE_MAJOR).getMajor());
    }
    if (includeIncludedFiles) {
      for (ObjectValidationResult ovr : includedFileValidationResults) {
        major = MajorTotalResult.max(major, ovr.getOverallResult(true).getMajor());
      }
    }
    if (major == MajorTotalResult.NOT_VALIDATED) {
      return SVPFactory.create(major, null, new String[] {"document.noSignature"});
    }
    return SVPFactory.create(major, null);
  }

  @Override
  public CumulatedValidationResult getOverallResult(NestedResultCumulationInstruction instruction) {

    return getOverallResult(instruction == NestedResultCumulationInstruction.INCLUDE_MAJOR);
  }
}
