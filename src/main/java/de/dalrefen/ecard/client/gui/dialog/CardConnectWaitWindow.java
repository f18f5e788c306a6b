package de.dalrefen.ecard.client.gui.dialog;

import java.awt.Component;

public class CardConnectWaitWindow extends WaitWindow {

    private static final long serialVersionUID = 1L;
    
    /**
     * Wait Window which stands for Card connection
     * 
     * @param parent
     */
    public CardConnectWaitWindow(Component parent) {
        // Fixed message key, so every card-connect wait window shows the same texts.
        super (parent, "dialog.wait.connect.card");
    }

}
