/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the result of one check.
 */
package de.drariren.csl.uom.validate.commons;

public interface ValidationResult {

  MajorTotalResult getMajor();

  /**
   * @return message codes (or already resolved texts) explaining the result, never null
   */
  String[] getMessageCodes();
}
