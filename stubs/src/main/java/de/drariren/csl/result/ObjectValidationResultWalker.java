/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): walks a document result
 * and the results of the files included in it, depth first, and hands every signature result to a
 * visitor.
 */
package de.drariren.csl.result;

import de.drariren.csl.uom.validate.ObjectValidationResult;
import de.drariren.csl.uom.validate.SignatureValidationResult;

public class ObjectValidationResultWalker<T extends ObjectValidationResult> {

  public void walkResult(T result, SignatureCollectingResultVisitor visitor) {

    walk(result, visitor);
  }

  private static void walk(ObjectValidationResult result, SignatureCollectingResultVisitor visitor) {

    if (result == null) {
      return;
    }
    for (SignatureValidationResult svr : result.getSignatureValidationResults()) {
      visitor.visitSignatureValidationResult(svr);
    }
    for (ObjectValidationResult included : result.getIncludedFileValidationResults()) {
      walk(included, visitor);
    }
  }
}
