/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the validation result of
 * a PDF document with its signed revisions.
 */
package de.drariren.csl.validate.svp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PAdESDocumentValidationResult extends ObjectValidationResult {

  private final long documentLength;

  private final List<PAdESRevisionValidationResult> revisionValidationResults = new ArrayList<>();

  PAdESDocumentValidationResult(String objectName, long documentLength) {

    super(objectName, "PDF");
    this.documentLength = documentLength;
  }

  public long getDocumentLength() {

    return documentLength;
  }

  /**
   * @return one entry per signature or document timestamp, in the order of the revisions they sign
   */
  public List<PAdESRevisionValidationResult> getRevisionValidationResults() {

    return Collections.unmodifiableList(revisionValidationResults);
  }

  void addRevisionValidationResult(PAdESRevisionValidationResult result) {

    revisionValidationResults.add(result);
  }
}
