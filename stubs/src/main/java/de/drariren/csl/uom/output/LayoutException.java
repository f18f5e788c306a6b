/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): a validation protocol
 * could not be laid out.
 */
package de.drariren.csl.uom.output;

public class LayoutException extends Exception {

  private static final long serialVersionUID = 1L;

  public LayoutException(String message, Throwable cause) {

    super(message, cause);
  }
}
