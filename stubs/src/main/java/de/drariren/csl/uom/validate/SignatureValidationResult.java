/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the validation result of
 * one signature.
 */
package de.drariren.csl.uom.validate;

import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.NestedResultCumulationInstruction;
import de.drariren.csl.uom.validate.commons.ValidationResult;

public interface SignatureValidationResult {

  /**
   * @return the cryptographic check of the signature value over the signed data (content digest
   *         included)
   */
  ValidationResult getSignatureMathCheck();

  CumulatedValidationResult getOverallResult(NestedResultCumulationInstruction instruction);
}
