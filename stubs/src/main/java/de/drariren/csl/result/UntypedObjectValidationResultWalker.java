/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the walker for a document
 * result of any type.
 */
package de.drariren.csl.result;

import de.drariren.csl.uom.validate.ObjectValidationResult;

public class UntypedObjectValidationResultWalker extends ObjectValidationResultWalker<ObjectValidationResult> {
}
