/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the data a validation
 * request names, a signature document and, for a detached signature, its content.
 */
package de.drariren.csl.uom;

import java.io.IOException;
import java.io.InputStream;

public interface SignedData {

  String getSignatureName();

  InputStream getSignatureInputStream() throws IOException;

  /**
   * @return the name of the detached content, or null if the signature holds its content or is no
   *         signature
   */
  String getContentName();

  InputStream getContentInputStream() throws IOException;
}
