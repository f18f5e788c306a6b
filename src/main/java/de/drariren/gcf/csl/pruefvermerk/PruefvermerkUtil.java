/*
 * Static entry point that turns a PruefvermerkParameter into a Pruefvermerk by building a
 * PruefvermerkReport from it.
 */
package de.drariren.gcf.csl.pruefvermerk;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class PruefvermerkUtil
{

  private PruefvermerkUtil()
  {
    throw new IllegalStateException( "Utility class" );
  }

  /**
   * Returns null for a null parameter; otherwise the report is built from the parameter first, and
   * then any supplied PDF or XML note file is handed to it.
   */
  public static Pruefvermerk generate(final PruefvermerkParameter controller)
  {
    if ( null == controller )
    {
      log.warn( "PruefvermerkParameter ist null -> return" );
      return null;
    }
    log.info( "" );
    PruefvermerkReport report = new PruefvermerkReport( controller );
    // Null files are skipped, so the report's own values stay untouched.
    if ( null != controller.getPdfPruefvermerk() )
    {
      report.setPdfPruefvermerk( controller.getPdfPruefvermerk() );
    }
    if ( null != controller.getXmlPruefvermerk() )
    {
      report.setXmlPruefvermerk( controller.getXmlPruefvermerk() );
    }
    return report.getPruefvermerk();
  }

}
