/*
 * A button action that hides the component it was created for.
 */
package de.dalrefen.ecard.client.gui.dialog;

import de.dalrefen.ecard.client.action.AbstractSignerAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

class CancelAction extends AbstractSignerAction {
    private static final long serialVersionUID = 1L;

    private final Component component;

    protected CancelAction(String id, Component parent) {
        super(id, parent);
        this.component = parent;
        setKeyAndIcon(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This only hides the component and does not dispose it, so the same component can be
        // shown again.
        component.setVisible(false);
    }
}
