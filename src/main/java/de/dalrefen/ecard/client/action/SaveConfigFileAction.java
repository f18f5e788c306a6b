package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * Offers the option to save the configuration to its file.
 */
public class SaveConfigFileAction extends AbstractSignerAction
{
   private static final long serialVersionUID = 1L;

   private static final String ACTION_NAME_KEY = "action.saveconfig";

   /**
    * Creates the action to save the config file
    * 
    * @param parent
    *           the parent component (used for relative positioning of e.g. file
    *           choosers)
    */
   protected SaveConfigFileAction(final Component parent)
   {
      super(ACTION_NAME_KEY, parent);
      setKeyAndIcon(true);
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      exportConfigFile();
   }

   /**
    * Stores the config file including the current process properties.
    */
   public void exportConfigFile()
   {
      // Versuche die Configfile zu speichern
      final XMLProperties properties = Document.getInstance()
         .getProcessFactory().getProperties();
      // The process properties are copied into the configuration first, so the stored file
      // includes them.
      Config.getInstance().setProcessProperties(properties);

      try
      {
         Config.getInstance().store(Config.getInstance().getConfigFile(), false);
      }
      catch (final IOException e1)
      {
         // A failed write shows the export.error2 message without a parent window. The exception
         // is not passed on.
         Document.getInstance().showMessageDialog(null, "export.error2");
      }
   }
}
