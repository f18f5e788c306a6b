/*
 * Base for the client's Swing actions, each bound to a message key from which its name, shortcut,
 * mnemonic, tooltip and icons are read. Subclasses pass the key to the constructor and then call
 * setKeyAndIcon to apply those values. Until that call the icon getters return null, and the
 * menu-item change listener does nothing.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.IconScalingUtils;
import de.dalrefen.ecard.client.gui.MultiLineTooltips;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButtonUtil;

import java.awt.Component;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Basisklasse für alle Action-Klassen.
 * 
 */
public abstract class AbstractSignerAction extends AbstractAction {

	

    private static final long serialVersionUID = 1L;

    protected final String actionKeyName;

    protected final Component parent;

    private String iconName = null;
    
    private ImageIcon icon = null;
    private ImageIcon rolloverIcon = null;
    private ImageIcon disabledIcon = null;
    
    protected static final Logger LOG = LogManager.getLogger(AbstractSignerAction.class);

    protected AbstractSignerAction(final String messageKey, final Component parent) {
        // The name lookup falls back in two steps: first the key itself, then the key plus
        // ".text", else null. For example, if only "action.font.text" exists for the key
        // "action.font", its text becomes the name.
        super(Messages.getResource(messageKey) != null
                ? Messages.getString(messageKey) : Messages.getResource(messageKey + ".text") != null ? Messages.getString(messageKey + ".text") : null);

        actionKeyName = messageKey;
        this.parent = parent;
    }

    protected void setKeyAndIcon(final boolean withIcon) {

        final String key = getActionKey();

        if (key != null) {
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key));
        }

        // Reset first so that a call with withIcon false makes hasIcon return false; the icons
        // below are loaded either way.
        iconName = null;

        if (withIcon) {
            iconName = Messages.getResource(actionKeyName + ".icon");

        }
        icon = IconButtonUtil.getPropertyIcon(actionKeyName);
        rolloverIcon = IconButtonUtil.getRolloverIcon(actionKeyName);
        // The disabled icon is derived from the normal icon, so it depends on the icon loaded just
        // above.
        disabledIcon = IconScalingUtils.dimMultiResIcon(icon);
        
        putValue(Action.SMALL_ICON, icon);

        char mnemonic = getMnemonic();
        if (mnemonic > 0) {
            putValue(Action.MNEMONIC_KEY, (int) mnemonic);
        }
        
        String tooltip = Messages.getString(actionKeyName + ".tooltip", "");
        
        String wrappedTooltip = MultiLineTooltips.wrapToolTip(tooltip);
        // The tooltip defaults to empty, and an empty tooltip leaves SHORT_DESCRIPTION unset.
        if (!tooltip.isEmpty()) {
            putValue(AbstractAction.SHORT_DESCRIPTION, wrappedTooltip);
        }

        
    }

    /**
     * Liefert im properties File angegebenen KeyShortCut zurück.
     *
     * @return
     */
    private String getActionKey() {
        // Any exception from the lookup is treated like a missing entry, so the caller only has to
        // check for null.
        String actionKey = null;
        try {
            actionKey = Messages.getResource(actionKeyName + ".key");
        } catch (final Exception ex) {
            actionKey = null;
        }
        return actionKey;
    }

    public char getMnemonic() {
        char actionKey = 0;
        String mnemonic = null;
        
        try {
            // The first character of the configured text is the mnemonic. Any exception, e.g. from
            // an empty string, gives 0, which setKeyAndIcon skips.
            mnemonic = Messages.getString( actionKeyName + ".mnemonic" );
            actionKey = mnemonic.charAt(0);
        } catch (final Exception ex) {
            actionKey = 0;
        }
        return actionKey;
    }

    
    public ImageIcon getRolloverIcon() {
        return rolloverIcon ;
    }

    public ImageIcon getIcon() {
        return icon;
    }
    
    public ImageIcon getDisabledIcon() {
        return disabledIcon;
    }


    /**
     * Returns a ChangeListener to change icon of a menuItem as mouse is hovering.
     * @return
     */
    public ChangeListener createChangeListenerForMenuItem() {

        return ce -> {
            // Without a rollover icon the listener does nothing, so menu items keep their icon.
            // Otherwise an armed JMenuItem shows the rollover icon and a disarmed one shows the
            // normal icon.
            if (!(getRolloverIcon() == null)) {
                // Handle mouse over.
                if (ce.getSource() instanceof JMenuItem) {
                    final JMenuItem abstractButton = (JMenuItem) ce.getSource();
                    if (abstractButton.isArmed()) {
                        abstractButton.setIcon(getRolloverIcon() );
                    } else {
                        abstractButton.setIcon(getIcon() );
                    }
                }
            }
        };
    }
    
    public String getActionKeyName() {
        return actionKeyName;
    }

    public boolean hasIcon() {
        return iconName != null;
    }

}
