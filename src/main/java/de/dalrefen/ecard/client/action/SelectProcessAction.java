/*
 * Lets the user pick one program file for a subsequent process and hands it to a
 * SelectedFileHandler. The chooser opens in the handler's last folder and shows system icons where
 * available. It lists only folders and files ending in .exe, .bat or .com. The chosen file, or
 * null on cancel, goes to the handler's setFileToLoad.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.GUIUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Offers the option to select a subsequent process executable.
 */
public class SelectProcessAction extends AbstractSignerAction
   implements Action
{
   private static final String KEY = "action.loadprocess";

   private static final long serialVersionUID = 1L;

   private transient SelectedFileHandler handler;

   /**
    * Creates the action the select the process.
    * 
    * @param parentComponent
    *           the parent component (used for relative positioning of e.g. file
    *           choosers)
    */
   protected SelectProcessAction(final Component parentComponent,
      final SelectedFileHandler handler)
   {
      super(KEY, parentComponent);
      setKeyAndIcon(true);
      this.handler = handler;
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      final JFileChooser chooser = new JFileChooser(handler.getLastFolder())
      {
         private static final long serialVersionUID = 1L;

         @Override
         public Icon getIcon(final File f)
         {
            // Uses the platform icon for the entry and falls back to the look-and-feel icon when
            // the system view returns null.
            Icon fileIcon = FileSystemView.getFileSystemView().getSystemIcon(f);
            if (fileIcon == null)
            {
               fileIcon = super.getIcon(f);
            }
            return fileIcon;
         }

      };
      chooser.setPreferredSize(GUIUtils.createChooserDimension(parent));
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setMultiSelectionEnabled(false);

      chooser.setFileFilter(new FileFilter()
      {
         @Override
         public boolean accept(final File f)
         {
            // The name is lowercased so that SETUP.EXE matches the .exe suffix. Directories are
            // accepted first so the user can browse into them, even though FILES_ONLY keeps a
            // folder from being chosen.
            final String name = f.getName().toLowerCase();

            // Allow browsing for folders
            if (f.isDirectory())
            {
               return true;
            }

            return name.endsWith(".exe") || name.endsWith(".bat")
               || name.endsWith(".com");
         }

         @Override
         public String getDescription()
         {
            return "Process (*exe, *.bat, *.com)";
         }
      });

      // The same localized text serves as the dialog title and as the approve button label.
      final String title = Messages
         .getString("action.subsequentprocess.choosedialog.title");
      chooser.setDialogTitle(title);

      if (chooser.showDialog(parent, title) == JFileChooser.APPROVE_OPTION)
      {
         handler.setFileToLoad(chooser.getSelectedFile());
      }
      else
      {
         // Cancel also reaches the handler, as null.
         handler.setFileToLoad(null);
      }
   }
}
