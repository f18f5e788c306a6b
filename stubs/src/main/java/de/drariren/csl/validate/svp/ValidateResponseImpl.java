/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the answer of the local
 * validation engine to one request.
 */
package de.drariren.csl.validate.svp;

import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;

import java.util.Date;

public class ValidateResponseImpl implements ValidateResponse {

  private final ObjectValidationResult documentValidationResult;

  private final Date validationDate;

  ValidateResponseImpl(ObjectValidationResult documentValidationResult, Date validationDate) {

    this.documentValidationResult = documentValidationResult;
    this.validationDate = validationDate;
  }

  @Override
  public ObjectValidationResult getDocumentValidationResult() {

    return documentValidationResult;
  }

  /**
   * @return the date the validation refers to
   */
  public Date getValidationDate() {

    return new Date(validationDate.getTime());
  }

  @Override
  public CumulatedValidationResult getOverallResult(boolean includeIncludedFiles) {

    return documentValidationResult.getOverallResult(includeIncludedFiles);
  }
}
