/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the detail part of a
 * validation result. The local engine keeps its details as message codes, so this is a type only.
 */
package de.drariren.csl.uom.validate.commons;

public interface MinorResult {
}
