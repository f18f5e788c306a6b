/*
 * Allowed outcome values for the two checks held in Pruefergebnis.
 */
package de.drariren.gcf.csl.pruefvermerk;

public enum PruefergebnisCode {
    gueltig,
    ungueltig,
    unbestimmt,
    keine_inhaltsdatei,
    nicht_lesbar,
    pruefung_unbestimmt
}
