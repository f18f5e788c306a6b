/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the validation result of
 * an OSCI message. The local engine has no OSCI support and never creates one; the type exists for
 * the callers' instanceof tests.
 */
package de.drariren.csl.validate.svp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OSCIDocumentValidationResult extends ObjectValidationResult {

  private final List<ObjectValidationResult> resultsForContainedObjects = new ArrayList<>();

  OSCIDocumentValidationResult(String objectName) {

    super(objectName, "OSCI");
  }

  public List<ObjectValidationResult> getResultsForContainedObjects() {

    return Collections.unmodifiableList(resultsForContainedObjects);
  }
}
