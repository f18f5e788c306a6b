/*
 * Shows a configurable file chooser and passes the selected files or folder to a
 * SelectedFileHandler. Selection mode, multi-selection and whether the chosen paths must already
 * exist are fixed at construction. Title and button text come from resource keys derived from the
 * action key. In file mode, suffix filters for document and signature formats are offered next to
 * the default filter; in directory mode only folders are listed. After approval, single and
 * multiple selections take separate paths that check existence and report missing files.
 * Cancelling hands null to setFilesToLoad.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.GUIUtils;
import de.dalrefen.ecard.client.model.Document;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Load the selected files and call the SelectedFileHandler.
 */
public class SelectFileAction extends AbstractSignerAction
{
   private static final long serialVersionUID = 1L;

   private transient SelectedFileHandler selectFileHandler;

   /**
    * A JFileChooser mode constant such as FILES_ONLY or DIRECTORIES_ONLY, passed straight to the
    * chooser.
    */
   private int selectionMode;

   private boolean enableMultiSelection;

   /**
    * When true, paths that do not exist on disk are reported to the user and not passed on. When
    * false, they are passed on as typed.
    */
   private boolean mustExists;

   /**
    * Create the Action for selecting a file.
    * 
    * @param key
    *           the key in the resource bundle
    * @param parent
    *           the parent component (used for relative positioning of e.g. file
    *           choosers)
    * @param handler
    *           the handler for the selected file
    */
   protected SelectFileAction(final String key, final Component parent,
      final SelectedFileHandler handler, final int selectionMode,
      final boolean enableMultiSelection, final boolean mustExists)
   {
      super(key, parent);
      setKeyAndIcon(true);
      selectFileHandler = handler;
      this.selectionMode = selectionMode;
      this.enableMultiSelection = enableMultiSelection;
      this.mustExists = mustExists;
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      final JFileChooser chooser = new JFileChooser(
         selectFileHandler.getLastFolder())
      {
         private static final long serialVersionUID = 1L;

         @Override
         public Icon getIcon(final File f)
         {
            Icon fileIcon = FileSystemView.getFileSystemView().getSystemIcon(f);
            if (fileIcon == null)
            {
               fileIcon = super.getIcon(f);
            }
            return fileIcon;
         }

      };
      chooser.setPreferredSize(GUIUtils.createChooserDimension(parent));
      chooser.setFileSelectionMode(selectionMode);
      chooser.setMultiSelectionEnabled(enableMultiSelection);

      // Resource keys are the action key plus a suffix. For example, key "action.x" reads
      // "action.x.dialog.title" here and "action.x.dialog.button" for the approve button.
      chooser.setDialogTitle(Messages.getString(actionKeyName
         + ".dialog.title"));

      if (JFileChooser.DIRECTORIES_ONLY == selectionMode)
      {
         chooser.setFileFilter(new FileFilter()
         {
            @Override
            public boolean accept(final File f)
            {
               return f.isDirectory();
            }

            @Override
            public String getDescription()
            {
               return "Verzeichnis";
            }
         });
      }
      else
      {
         // The filter array is read before the suffix filters are added, so its first entry is the
         // chooser's default filter. Each addChoosableFileFilter call makes the added filter
         // current, so reselecting that first entry afterwards keeps the default filter active
         // instead of the last added one.
         final FileFilter[] choosableFileFilters = chooser
            .getChoosableFileFilters();
         chooser.addChoosableFileFilter(createFileFilter(".pdf"));
         chooser.addChoosableFileFilter(createFileFilter(".doc"));
         chooser.addChoosableFileFilter(createFileFilter(".txt"));
         chooser.addChoosableFileFilter(createFileFilter(".tif", ".tiff"));
         chooser.addChoosableFileFilter(createFileFilter(".xml"));
         chooser.addChoosableFileFilter(createFileFilter(".p7s", ".pkcs7"));
         chooser.addChoosableFileFilter(createFileFilter(".p7m", ".enz"));
         chooser.addChoosableFileFilter(createFileFilter(".zip"));
         if ((choosableFileFilters != null) && (choosableFileFilters.length > 0))
         {
            chooser.setFileFilter(choosableFileFilters[0]);
         }
      }

      if (chooser.showDialog(parent, Messages.getString(actionKeyName
         + ".dialog.button")) == JFileChooser.APPROVE_OPTION)
      {
         // Without multi-selection the chooser returns an empty array here, so the single-file
         // branch below reads getSelectedFile instead.
         final File[] selectedFiles = chooser.getSelectedFiles();
         if ((selectedFiles == null) || (selectedFiles.length == 0))
         {
            final File selectedFile = chooser.getSelectedFile();
            // When mustExists is set, a missing single file only produces a message, and the
            // handler is not called at all.
            if (selectedFile.exists())
            {
               selectFileHandler.setFileToLoad(selectedFile);
            }
            else
            {
               if (mustExists)
               {
                  final String message = MessageFormat.format(Messages
                     .getString("dialog.selectfile.failure.message"),
                     selectedFile.getAbsolutePath());
                  Document.getInstance()
                     .displayRedundantMessages(
                        parent,
                        "selectfile.failure",
                        message,
                        JOptionPane.INFORMATION_MESSAGE,
                        JOptionPane.OK_OPTION, false);
               }
               else
               {
                  selectFileHandler.setFileToLoad(selectedFile);
               }
            }
         }
         else
         {
            // When mustExists is set, each missing file gets its own message and is dropped; the
            // other files keep their order. Example: a.pdf exists and b.pdf does not, with
            // mustExists true. That gives one message and a one-element array. If no file exists,
            // the handler gets an empty array, not null.
            final List<File> fileToAdd = new ArrayList<File>();
            for (final File f : selectedFiles)
            {
               if (f.exists())
               {
                  fileToAdd.add(f);
               }
               else
               {
                  if (mustExists)
                  {
                     final String message = MessageFormat
                        .format(
                           Messages
                              .getString("dialog.selectfile.failure.message"),
                           f.getAbsolutePath());
                     Document.getInstance()
                        .displayRedundantMessages(
                           parent,
                           "selectfile.failure",
                           message,
                           JOptionPane.INFORMATION_MESSAGE,
                           JOptionPane.OK_OPTION, false);
                  }
                  else
                  {
                     fileToAdd.add(f);
                  }
               }
            }
            selectFileHandler.setFilesToLoad(fileToAdd
               .toArray(new File[0]));
         }
      }
      else
      {
         // Cancel reaches the handler through the multi-file setter with null, even for
         // single-selection actions.
         selectFileHandler.setFilesToLoad(null);
      }
   }

   /**
    * Builds a filter for one or more suffixes. The description joins them, so ".tif", ".tiff"
    * gives "*.tif | *.tiff". accept compares against the lowercased file name, so suffixes must be
    * passed in lowercase. A name matches when it ends with any of them.
    */
   private FileFilter createFileFilter(final String... suffix)
   {
      return new FileFilter()
      {
         @Override
         public String getDescription()
         {
            final StringBuilder builder = new StringBuilder();
            for (final String string : suffix)
            {
               if (builder.length() != 0)
               {
                  builder.append(" | ");
               }
               builder.append("*" + string);
            }
            return builder.toString();
         }

         @Override
         public boolean accept(final File f)
         {
            for (final String string : suffix)
            {
               if (f.getName().toLowerCase().endsWith(string))
               {
                  return true;
               }
            }
            return false;
         }
      };
   }

}
