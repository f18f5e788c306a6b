/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): a functional check that
 * an output plugin runs on the document result and prints as a line of its own.
 */
package de.drariren.csl.uom.validate;

import de.drariren.csl.uom.validate.commons.ValidationResult;

import java.util.Locale;
import java.util.ResourceBundle;

public interface ResultInterpreter {

  /**
   * @return the key of the check's description in {@link #getResourceBundle(Locale)}
   */
  String getDescriptionMsgCode();

  /**
   * @return the check's verdict; its message codes are keys of {@link #getResourceBundle(Locale)}
   *         or texts
   */
  ValidationResult getInterpretedResult(ObjectValidationResult validationResult);

  ResourceBundle getResourceBundle(Locale locale);

  /**
   * @return true if the text of the major result is taken from the check's bundle (key: the major
   *         result's name) rather than from the output's own texts
   */
  boolean useResourceBundleForMajorResult();
}
