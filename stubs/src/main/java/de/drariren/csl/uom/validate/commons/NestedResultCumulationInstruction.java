/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): how nested results are
 * folded into an overall result.
 */
package de.drariren.csl.uom.validate.commons;

public enum NestedResultCumulationInstruction {

  /** The major results of all nested checks count for the overall result. */
  INCLUDE_MAJOR
}
