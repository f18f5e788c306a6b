package de.drariren.gcf.csl.vhn;

/**
 * List of all possible and determinable transport paths. If there is an unknown transport path, no validated status
 * can be submitted.
 * 
 */
public enum UebermittlungswegTyp
{
  /**
   * Uebermittlung mit VHN 1
   */
  VHN1,
  /**
   * Uebermittlung mit VHN 2
   */
  VHN2,
  /**
   * Ungueltige Uebermittlung
   */
  VHN2_INVALID,
  /**
   * Hash aus der Nachricht stimmt nicht mit dem Hash der VHN ueberein.
   */
  VHN2_INVALID_HASH,
  /**
   * Offensichtlicher Fehler beim Einlesen der Nachricht
   */
  VHN2_ERROR,
  /**
   * Nachricht kommt (voraussichtlich) aus dem Gewerbe
   */
  GEWERBE,
  /**
   * Jeder andere Fall kommt hier her
   */
  DEFAULT
}
