/*
 * Home navigation view: it places a NavigationPanel for the root process name into the
 * DynamicView. It then clears the dynamic panel's name, tooltip, and accessible name and
 * description.
 */
package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.control.process.RootProcessName;
import de.dalrefen.ecard.client.gui.view.component.NavigationPanel;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class NavigationView extends DynamicView {

  public NavigationView() {
    setView(createHomePanel(), RootProcessName.getInstance());
    invalidateDynamicPanel();
  }

  private JComponent createHomePanel() {
    return new NavigationPanel(RootProcessName.getInstance());
  }

  /**
   * Runs after setView in the constructor, so it clears whatever the panel holds at that point.
   */
  private void invalidateDynamicPanel() {
    JPanel dynamicPanel = super.getDynamicPanel();
    dynamicPanel.setName(null);
    dynamicPanel.getAccessibleContext().setAccessibleName(null);
    dynamicPanel.setToolTipText(null);
    dynamicPanel.getAccessibleContext().setAccessibleDescription(null);
  }
}
