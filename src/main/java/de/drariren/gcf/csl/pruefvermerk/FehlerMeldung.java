package de.drariren.gcf.csl.pruefvermerk;

/**
 * Plain constants without fields; ordinal order follows declaration order.
 */
public enum FehlerMeldung
{
  /** Nachricht nur signiert */
  SIGNATURE_WITHOUT_CONTENT,
  
  /** nabheDocumentEntries nicht auswertbar */
  UNPARSABLE_DOCUMENT_ENTRY,
  
  /* Relay nicht erreichbar */
  RELAY_NOT_REACHABLE
}
