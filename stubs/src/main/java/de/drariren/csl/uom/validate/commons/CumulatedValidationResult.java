/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): a result that folds
 * several checks into one major result.
 */
package de.drariren.csl.uom.validate.commons;

public interface CumulatedValidationResult extends ValidationResult {
}
