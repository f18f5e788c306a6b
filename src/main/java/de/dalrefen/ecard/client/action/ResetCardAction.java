/*
 * Resets card-related state. It empties the signing, decryption and encryption key provider lists
 * of the currently active process, then rebuilds the GUI by reapplying the configured locale. The
 * work reads the Document and Config singletons. While it runs, a wait window covers the main
 * frame if that frame exists and is visible. actionPerformed delegates to reset, which can also be
 * called directly and always returns true.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.gui.dialog.ResetCardWaitWindow;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * The action to reset the card state.
 */
public class ResetCardAction extends AbstractSignerAction
{
   private static final String ACTION_NAME_KEY = "action.reset.card";

   private static final long serialVersionUID = 3471982482712100475L;

   ResetCardAction(final Component parent)
   {
      super(ACTION_NAME_KEY, parent);
      setKeyAndIcon(true);
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      reset();
   }

   /**
    * Removes the key providers of the active process and reinitialises the
    * GUI.
    */
   public boolean reset()
   {
      LOG.info("ResetCardAction:BEGIN");
      final Document documentInstance = Document.getInstance();
      final FrameworkStatus.FrameworkState currentState = documentInstance
         .getCurrentFrameworkState();
      LOG.info("FrameworkState : {} -> initializing ", currentState);
      // The state is initializing only while the wait window is created and shown. It is restored
      // to the saved value right after, before any keys are removed.
      documentInstance
         .setCurrentFrameworkState(FrameworkStatus.FrameworkState.initializing);
      final ResetCardWaitWindow waitWindow;
      // No wait window is created when there is no main frame or it is hidden. waitWindow then
      // stays null, and the close step at the end is skipped.
      if ((Document.getInstance().getFrame() == null)
         || !Document.getInstance().getFrame().isVisible())
      {
         waitWindow = null;
      }
      else
      {
         waitWindow = new ResetCardWaitWindow(documentInstance.getFrame());
         waitWindow.showWindow();
      }

      LOG.info("FrameworkState : {} -> {}",
         documentInstance.getCurrentFrameworkState(), currentState);
      documentInstance.setCurrentFrameworkState(currentState);

      // delete all the keys of the active process
      final ProcessI process = documentInstance.getProcessFactory()
         .getProcess(documentInstance.getProcessFactory().getProcessChoose()
            .getActiveProcess());
      // Only a process whose formular is a SelectKeysFormular holds key providers. A null process
      // or any other formular type skips the removal, and otherwise all three key usages are
      // cleared.
      if ((process != null)
         && (process.getProcessFormular() instanceof SelectKeysFormular))
      {
         final SelectKeysFormular formular = (SelectKeysFormular) process
            .getProcessFormular();
         removeKeyProviderFromFormular(formular, KeyUsage.SIGN);
         removeKeyProviderFromFormular(formular, KeyUsage.DECRYPT);
         removeKeyProviderFromFormular(formular, KeyUsage.ENCRYPT);
      }

      LOG.debug("ResetCardAction:reInitGUI: BEGIN");
      // Reapplying the configured locale through LocaleChanger serves as the GUI reinitialisation,
      // bracketed by the reInitGUI log lines.
      LocaleChanger.getInstance().setLocale(Config.getInstance().getLocale(),
         true);
      LOG.debug("ResetCardAction:reInitGUI: END");

      // The window is closed only after the GUI rebuild, so it stays up for the whole reset.
      if (waitWindow != null)
      {
         waitWindow.closeWindow();
      }
      return true;
   }

   /**
    * Removes each provider registered for one key usage from the formular, one call per provider.
    * A null list means nothing is registered and is skipped.
    */
   private void removeKeyProviderFromFormular(final SelectKeysFormular formular,
      final KeyUsage keyUsage)
   {
      LOG.trace("");
      final List<KeyProvider> keyProvider = formular.getKeyProvider(keyUsage);
      if (keyProvider != null)
      {
         for (final KeyProvider provider : keyProvider)
         {
            formular.removeKeyProvider(provider, keyUsage);
         }
      }
   }
}
