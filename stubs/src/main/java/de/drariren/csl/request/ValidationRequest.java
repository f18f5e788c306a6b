/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): what to validate and how.
 */
package de.drariren.csl.request;

import de.drariren.csl.uom.SignedData;

public class ValidationRequest {

  private SignedData signedData;

  private ValidationOptions options = new ValidationOptions();

  public SignedData getSignedData() {

    return signedData;
  }

  public void setSignedData(SignedData signedData) {

    this.signedData = signedData;
  }

  public ValidationOptions getOptions() {

    return options;
  }

  public void setOptions(ValidationOptions options) {

    this.options = options;
  }
}
