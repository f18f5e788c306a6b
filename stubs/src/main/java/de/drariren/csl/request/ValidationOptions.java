/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): options of one
 * validation request.
 */
package de.drariren.csl.request;

import java.util.Date;

public class ValidationOptions {

  private int maxRecursiveValidationStepsForIncludedFiles;

  private Date validationDate;

  /**
   * @return how many levels of signed files inside signed files are validated; 0 validates none
   */
  public int getMaxRecursiveValidationStepsForIncludedFiles() {

    return maxRecursiveValidationStepsForIncludedFiles;
  }

  public void setMaxRecursiveValidationStepsForIncludedFiles(int maxRecursiveValidationStepsForIncludedFiles) {

    this.maxRecursiveValidationStepsForIncludedFiles = maxRecursiveValidationStepsForIncludedFiles;
  }

  /**
   * @return the date the validation refers to; null means now
   */
  public Date getValidationDate() {

    return validationDate == null ? null : new Date(validationDate.getTime());
  }

  public void setValidationDate(Date validationDate) {

    this.validationDate = validationDate == null ? null : new Date(validationDate.getTime());
  }
}
