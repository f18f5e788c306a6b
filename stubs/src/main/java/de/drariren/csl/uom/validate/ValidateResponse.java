/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the answer to one
 * validation request.
 */
package de.drariren.csl.uom.validate;

import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;

public interface ValidateResponse {

  de.drariren.csl.validate.svp.ObjectValidationResult getDocumentValidationResult();

  /**
   * @param includeIncludedFiles true to fold in the results of the files included in the document
   */
  CumulatedValidationResult getOverallResult(boolean includeIncludedFiles);
}
