/*
 * Switches the application's font size to one fixed value when the action fires, deferring the
 * work to the Swing event thread.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.gui.FontSize;
import de.dalrefen.ecard.client.gui.GUIUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class ChangeFontAction extends AbstractSignerAction {
	

	private static final long serialVersionUID = 1L;
 
    private static final String ACTION_NAME_KEY = "action.font";
    
    private FontSize fontSize;
    
    public ChangeFontAction( final Component parent, final boolean isForMenu, final FontSize fontSize ) {
        // The key is built from the enum constant name; a constant named LARGE gives
        // "action.font.menu.large" for a menu and "action.font.large" otherwise.
        super(ACTION_NAME_KEY + (isForMenu ? ".menu." : ".")  + fontSize.name().toLowerCase(), parent);
        this.fontSize = fontSize;
        setKeyAndIcon(true);
    }
 
    @Override
    public void actionPerformed(final ActionEvent e) {
        
        SwingUtilities.invokeLater( () -> selectFontSize( fontSize) );
    }
    

    private void selectFontSize(FontSize fontSize) {
        // Choosing the current size does nothing. Otherwise the theme is reapplied, and the
        // current locale is set again with the flag true.
        if (!Document.getInstance().getFontSize().equals( fontSize)) {
            Document.getInstance().setFontSize(fontSize);
            GUIUtils.setSignerThemeInUIManager();
            LocaleChanger.getInstance().setLocale(Config.getInstance().getLocale(), true);            
        }
        
    }
}
