/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): validates signed data.
 */
package de.drariren.csl.uom.validate;

import de.drariren.csl.request.ValidationRequest;
import de.drariren.csl.uom.CoreException;

public interface ValidateProcessor {

  /**
   * @throws CoreException if the signed data cannot be read or has a format the processor does not
   *           know
   */
  ValidateResponse validate(ValidationRequest request) throws CoreException;
}
