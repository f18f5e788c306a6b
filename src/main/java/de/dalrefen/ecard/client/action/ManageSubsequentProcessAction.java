/*
 * Opens the dialog for managing subsequent processes and passes it the handler given at
 * construction. The dialog takes a JFrame owner. The owner is the parent component itself when
 * that is a frame, otherwise the frame at the root of its component tree. If neither is a frame,
 * the owner is null.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.gui.dialog.config.ManageSubsequentProcessDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ManageSubsequentProcessAction extends AbstractSignerAction
   implements Action
{
   private static final long serialVersionUID = 1L;

   private static final String ACTION_KEY_NAME = "action.subsequentprocess.manage";

   private transient SubsequentProcessHandler handler;

   protected ManageSubsequentProcessAction(final Component parentComponent,
      final SubsequentProcessHandler processHandler)
   {
      super(ACTION_KEY_NAME, parentComponent);
      setKeyAndIcon(true);
      handler = processHandler;
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      JFrame parentFrame = null;
      if (parent instanceof JFrame)
      {
         parentFrame = (JFrame) parent;
      }
      else
      {
         final Component root = SwingUtilities.getRoot(parent);
         if (root instanceof JFrame)
         {
            parentFrame = (JFrame) root;
         }
      }
      final ManageSubsequentProcessDialog subsequentProcessDialog = new ManageSubsequentProcessDialog(
         parentFrame, handler);
      subsequentProcessDialog.setVisible(true);
   }
}
