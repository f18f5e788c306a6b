/*
 * Starts a named process when triggered, by delegating to a ProcessActionHandler. The resource key
 * is "action." plus the process name, so each ProcessName gets its own resource entry.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.control.process.ProcessName;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * The action to call the specific Process.
 */
public class ProcessAction extends AbstractSignerAction
{
   private static final long serialVersionUID = 1L;

   private transient ProcessActionHandler handler;

   private transient ProcessName processName;

   private static final String ACTION_NAME_KEY = "action.";

   ProcessAction(final Component parent, final ProcessName processName,
      final ProcessActionHandler handler)
   {
      // For example, a process name "sign" yields the key "action.sign".
      super(ACTION_NAME_KEY + processName.getName(), parent);
      this.handler = handler;
      this.processName = processName;
      setKeyAndIcon(true);
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      handler.startProcess(processName);
   }
}
