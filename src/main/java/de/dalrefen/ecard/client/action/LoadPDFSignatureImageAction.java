package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.GUIUtils;
import de.dalrefen.ecard.client.gui.view.component.filechooser.ImageFileChooser;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JFileChooser;

/**
 * Offers the option to select an image file for the PDF signature.
 */
public class LoadPDFSignatureImageAction extends AbstractSignerAction
{
   private static final long serialVersionUID = 192534109931784714L;

   private static final String ACTION_NAME_KEY = "action.pdfimageselection";

   private transient SelectedFileHandler handler;

   /**
    * Create the Action for selecting a file.
    * 
    * @param parent
    *           the parent component (used for relative positioning of e.g. file
    *           choosers)
    * @param fileHandler
    *           the handler for the selected file
    */
   public LoadPDFSignatureImageAction(final Component parent,
      final SelectedFileHandler fileHandler)
   {
      super(ACTION_NAME_KEY, parent);
      setKeyAndIcon(true);
      this.handler = fileHandler;
   }

   /**
    * Opens the image chooser in the handler's last folder and reports the result back to the
    * handler.
    */
   @Override
   public void actionPerformed(final ActionEvent e)
   {
      final ImageFileChooser chooser = new ImageFileChooser(
         handler.getLastFolder());
      chooser.setPreferredSize(GUIUtils.createChooserDimension(parent));
      final String title = Messages
         .getString("action.pdfimageselection.displayname");
      if (chooser.showDialog(parent, title) == JFileChooser.APPROVE_OPTION)
      {
         handler.setFileToLoad(chooser.getSelectedFile());
      }
      else
      {
         // Cancelling or closing the dialog passes null, so the handler must treat null as no
         // selection.
         handler.setFileToLoad(null);
      }
   }

}
