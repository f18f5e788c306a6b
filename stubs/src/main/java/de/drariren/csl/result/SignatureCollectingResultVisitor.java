/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): collects the signature
 * results a walker visits.
 */
package de.drariren.csl.result;

import de.drariren.csl.uom.validate.SignatureValidationResult;

import java.util.ArrayList;
import java.util.List;

public class SignatureCollectingResultVisitor {

  private final List<SignatureValidationResult> signatureValidationResults = new ArrayList<>();

  public void visitSignatureValidationResult(SignatureValidationResult result) {

    signatureValidationResults.add(result);
  }

  public List<SignatureValidationResult> getSignatureValidationResults() {

    return signatureValidationResults;
  }
}
