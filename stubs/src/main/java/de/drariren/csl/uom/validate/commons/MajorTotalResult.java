/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the major result of a
 * validation step, ordered from best to worst.
 */
package de.drariren.csl.uom.validate.commons;

/**
 * Major result of a check. The declaration order is the severity order used by {@link #max}:
 * NOT_VALIDATED &lt; TOTAL_PASSED &lt; INDETERMINATE &lt; TOTAL_FAILED.
 */
public enum MajorTotalResult {

  NOT_VALIDATED, TOTAL_PASSED, INDETERMINATE, TOTAL_FAILED;

  /**
   * @return the worse of both results; a null argument yields the other one
   */
  public static MajorTotalResult max(MajorTotalResult a, MajorTotalResult b) {

    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    return a.ordinal() >= b.ordinal() ? a : b;
  }
}
