/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the validation result of
 * one document (a signature file, a PDF, a certificate or a file included in one of them).
 */
package de.drariren.csl.uom.validate;

import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.NestedResultCumulationInstruction;

import java.util.List;

public interface ObjectValidationResult {

  String getObjectName();

  List<? extends SignatureValidationResult> getSignatureValidationResults();

  /**
   * @return the results of the files found inside this document, never null
   */
  List<? extends ObjectValidationResult> getIncludedFileValidationResults();

  CumulatedValidationResult getOverallResult(NestedResultCumulationInstruction instruction);
}
