/*
 * When triggered, delegates removal of the currently selected key providers to a
 * RemoveKeyProvidersHandler. The handler keeps the selection, so this action holds no state
 * besides the handler and its fixed resource key.
 */
package de.dalrefen.ecard.client.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class RemoveKeyProvidersAction extends AbstractSignerAction
{
   private static final long serialVersionUID = 1L;

   private static final String ACTION_NAME_KEY = "action.remove.keyProviders";

   private transient RemoveKeyProvidersHandler handler;

   public RemoveKeyProvidersAction(final Component parent,
      final RemoveKeyProvidersHandler handler)
   {
      super(ACTION_NAME_KEY, parent);
      setKeyAndIcon(true);
      this.handler = handler;
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      handler.removeSelectedKeyProviders();
   }

}
