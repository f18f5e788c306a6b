/*
 * Makes previously suppressed dialogs appear again by clearing every suppressed element in Config.
 * It also deletes the run_local_app entry from a fixed user preferences node when that entry is
 * present.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.model.Config;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

public class RedisplayDialogsAction extends AbstractSignerAction
{
   private static final String ACTION_NAME_KEY = "action.redisplaydialogs";

   private static final long serialVersionUID = -1386762494727222507L;

   RedisplayDialogsAction(final Component parentComponent)
   {
      super(ACTION_NAME_KEY, parentComponent);
      setKeyAndIcon(true);
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      Config.getInstance().removeAllSuppressedElement();

      final Preferences signerNode = Preferences.userRoot()
         .node("de/drariren/boreum");
      // The entry is looked up first, so remove is only called when a value is stored.
      if (signerNode.get("run_local_app", null) != null)
      {
         signerNode.remove("run_local_app");
      }
   }
}
