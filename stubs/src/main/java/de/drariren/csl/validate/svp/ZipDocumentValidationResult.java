/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the validation result of
 * a ZIP container. The local engine has no ZIP support and never creates one; the type exists for
 * the callers' instanceof tests.
 */
package de.drariren.csl.validate.svp;

public class ZipDocumentValidationResult extends ObjectValidationResult {

  ZipDocumentValidationResult(String objectName) {

    super(objectName, "ZIP");
  }
}
