/*
 * The entry point for creating a dispatch confirmation. It builds one VersandbestaetigungReport
 * from the parameters and writes HTML, XML, both or neither, depending on which target files are
 * set.
 */
package de.drariren.gcf.csl.versand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler Klasse für Versandbestätigungen
 *
 */
public final class VersandbestaetigungUtil 
{
  private static final Logger log = LoggerFactory.getLogger(VersandbestaetigungUtil.class);
  
  /**
   * The constructor throws, so the class cannot be instantiated even through reflection.
   */
  private VersandbestaetigungUtil()
  {
    throw new IllegalStateException("Utility class");
  }
  
  /**
   * Erzeugt eine Versandbestätigung
   *
   * @param controller  Attributklasse in welcher alle Parameter zur Erstellung enthalten sein müssen
   */
  public static void generate(VersandbestaetigungParameter controller)
  {
    if (controller == null)
    {
      log.warn("VersandbestaetigungParameter ist null -> return");
      return; 
    }
    
    log.info("");
    VersandbestaetigungReport report = new VersandbestaetigungReport(controller);
    
    // HTML is written before XML. Each step runs on its own, and errors are logged inside the
    // report.
    if (controller.getHtmlFile() != null)
    {
      report.setHtmlVersandbestaetigung(controller.getHtmlFile());
    }
         
    if (controller.getXmlFile() != null)
    {
      report.setXmlVersandbestaetigung(controller.getXmlFile());    
    }
      
  }

}
