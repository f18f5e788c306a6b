package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.control.process.ProcessName;

/**
 * A handler for actions which start the process.
 */
public interface ProcessActionHandler
{
   /**
    * Start the process.
    * 
    * @param processName
    *           the name of the process
    */
   void startProcess(final ProcessName processName);
}
