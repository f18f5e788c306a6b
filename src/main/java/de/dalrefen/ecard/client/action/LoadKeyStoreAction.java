/*
 * Lets the user pick one key or certificate file in a file chooser and hands the choice to a
 * SelectedFileHandler. The two flags fixed at construction select the action's resource key, the
 * file filter and the dialog title: certificate files (.cer, .crt), PKCS12 keystores (.p12, .pfx),
 * or both. The chooser opens in the handler's last folder. It reports the chosen file, or null on
 * cancel, so the handler hears back after every dialog.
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

public class LoadKeyStoreAction extends AbstractSignerAction implements Action
{
   private static final long serialVersionUID = 1L;

   private static final String KEY_CERT = "action.loadcertificate";

   private static final String KEY_KEYSTORE = "action.loadkeystore";

   /**
    * Receives the chosen file. It is transient, so it is not part of the serialized action state.
    */
   private transient SelectedFileHandler handler;

   private boolean loadPrivateKey;

   private boolean loadCertificate;

   protected LoadKeyStoreAction(final Component parent,
      final SelectedFileHandler handler, final boolean loadPrivateKey,
      final boolean loadCertificate)
   {
      // The certificate key wins whenever loadCertificate is set, so an action built with both
      // flags true is labelled as the certificate action.
      super(loadCertificate ? KEY_CERT : KEY_KEYSTORE, parent);
      setKeyAndIcon(true);
      this.handler = handler;
      this.loadPrivateKey = loadPrivateKey;
      this.loadCertificate = loadCertificate;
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
            // Prefers the platform's own icon for the file and falls back to the chooser's
            // look-and-feel icon only when the system view returns null.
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
            final String name = f.getName().toLowerCase();

            LOG.debug("SW Schlüssel aus: {}", f);

            // Allow browsing for folders
            if (f.isDirectory())
            {
               return true;
            }

            // Example: with loadCertificate true and loadPrivateKey false, server.CRT passes
            // because the name is lowercased first, while store.p12 is hidden. With both flags
            // false, only the keystore suffixes pass.
            if (loadCertificate && loadPrivateKey)
            {
               return name.endsWith(".p12") || name.endsWith(".pfx")
                  || name.endsWith(".cer") || name.endsWith(".crt");
            }
            else if (loadCertificate)
            {
               return name.endsWith(".cer") || name.endsWith(".crt");
            }
            else
            {
               return name.endsWith(".p12") || name.endsWith(".pfx");
            }

         }

         @Override
         public String getDescription()
         {
            // Mirrors the branches of accept, so the filter label names exactly the suffixes that
            // pass.
            if (loadCertificate && loadPrivateKey)
            {
               return "PKCS12-keystore and Certificates file (*.p12, *.pfx, *.cer, *.crt)";
            }
            else if (loadCertificate)
            {
               return "Certificate file (*.cer, *.crt)";
            }

            return "PKCS12-keystore file (*.p12, *.pfx)";
         }
      });

      // The title defaults to the certificate-selection step name and is replaced by the
      // certificate action's text when certificates are to be loaded. The same string also labels
      // the approve button.
      String title = Messages.getString("step.selectcertificates.displayname");
      if (loadCertificate)
      {
         title = Messages.getString(KEY_CERT);
      }

      chooser.setDialogTitle(title);

      if (chooser.showDialog(parent, title) == JFileChooser.APPROVE_OPTION)
      {
         handler.setFileToLoad(chooser.getSelectedFile());
      }
      else
      {
         // Cancelling or closing the dialog passes null, so the handler is told that no file was
         // chosen.
         handler.setFileToLoad(null);
      }
   }
}
