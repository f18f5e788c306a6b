/*
 * Lets the user pick a single folder and reports its absolute path back to a
 * SelectTargetFolderHandler. The chooser starts from the last local-copy folder the handler knows.
 * The dialog title and approve button text come from resource keys built from the action key.
 * Cancelling passes null, so the handler receives an answer after every dialog.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.GUIUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class SelectLastCopyFolderAction extends AbstractSignerAction
{
   private static final long serialVersionUID = 1L;

   private transient SelectTargetFolderHandler selectTargetFolderhandler;

   protected SelectLastCopyFolderAction(final String key,
      final Component parent, final SelectTargetFolderHandler handler)
   {
      super(key, parent);
      setKeyAndIcon(true);
      selectTargetFolderhandler = handler;
   }

   @Override
   public void actionPerformed(final ActionEvent evt)
   {
      final JFileChooser chooser = new JFileChooser(
         selectTargetFolderhandler.getLastLocalCopyFolder())
      {
         private static final long serialVersionUID = 1L;

         @Override
         public Icon getIcon(final File f)
         {
            // Prefers the platform icon for each entry and uses the look-and-feel icon only when
            // the system view gives none.
            Icon fileIcon = FileSystemView.getFileSystemView().getSystemIcon(f);
            if (fileIcon == null)
            {
               fileIcon = super.getIcon(f);
            }
            return fileIcon;
         }

      };
      chooser.setPreferredSize(GUIUtils.createChooserDimension(parent));
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setMultiSelectionEnabled(false);
      chooser.setDialogTitle(Messages.getString(actionKeyName
         + ".dialog.title"));
      if (chooser.showDialog(parent, Messages.getString(actionKeyName
         + ".dialog.button")) == JFileChooser.APPROVE_OPTION)
      {
         // The handler receives the absolute path as a string, not the File itself.
         selectTargetFolderhandler.setLocalCopyFolder(chooser
            .getSelectedFile().getAbsolutePath());
      }
      else
      {
         selectTargetFolderhandler.setLocalCopyFolder(null);
      }
   }

}
