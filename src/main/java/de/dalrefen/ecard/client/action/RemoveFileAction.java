/*
 * Removes files through a RemoveFileHandler. When triggered, it asks the handler which files to
 * remove and passes that array straight back to the handler's removeFiles. The caller supplies the
 * resource key.
 */
package de.dalrefen.ecard.client.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class RemoveFileAction extends AbstractSignerAction
{
   private static final long serialVersionUID = 1L;

   private transient RemoveFileHandler removeFileHandler;

   public RemoveFileAction(final String key, final Component parent,
      final RemoveFileHandler handler)
   {
      super(key, parent);
      setKeyAndIcon(true);
      removeFileHandler = handler;
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      removeFileHandler.removeFiles(removeFileHandler.getFilesToRemove());
   }

}
