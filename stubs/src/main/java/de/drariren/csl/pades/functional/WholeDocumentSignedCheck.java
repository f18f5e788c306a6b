/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): finds the last signed
 * revision of a validated PDF.
 */
package de.drariren.csl.pades.functional;

import de.drariren.csl.validate.svp.PAdESDocumentValidationResult;
import de.drariren.csl.validate.svp.PAdESRevisionValidationResult;

public final class WholeDocumentSignedCheck {

  private WholeDocumentSignedCheck() {

  }

  /**
   * @return the revision whose signature reaches furthest into the file, or null if the PDF holds
   *         no signature
   */
  public static PAdESRevisionValidationResult getLastSignedRevision(PAdESDocumentValidationResult result) {

    PAdESRevisionValidationResult last = null;
    for (PAdESRevisionValidationResult revision : result.getRevisionValidationResults()) {
      if (last == null || revision.getSignedLength() >= last.getSignedLength()) {
        last = revision;
      }
    }
    return last;
  }
}
