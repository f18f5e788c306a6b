/*
 * Configures a JButton either from message keys or from an action. The key constructor reads the
 * text, icons, tooltip and mnemonic under names derived from the key and skips each one that is
 * absent. setAction adds the rollover and disabled icons that an AbstractSignerAction carries.
 */
package de.dalrefen.ecard.client.gui.view.component.buttons;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.AbstractSignerAction;
import de.dalrefen.ecard.client.gui.MultiLineTooltips;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button with icon, rollover icon and tooltip, either from an action or from a message key.
 */
public class IconButton extends JButton {

	private static final long serialVersionUID = 1L;

	public IconButton() {
		super();
		setFocusPainted(true);
	}

	/**
	 * Button with text, icons, tooltip and mnemonic from the keys built on the given key.
	 */
	public IconButton(final String key) {
		this();
		// If the key itself has a resource, its string is the text; otherwise key + ".text" is
		// used, which may be null.
		final String text = Messages.getResource(key) != null ? Messages.getString(key)
				: Messages.getResource(key + ".text");
		setText(text);
		final ImageIcon icon = IconButtonUtil.getPropertyIcon(key);
		if (icon != null) {
			setIcon(icon);
		}
		final ImageIcon rolloverIcon = IconButtonUtil.getRolloverIcon(key);
		if (rolloverIcon != null) {
			setRolloverEnabled(true);
			setRolloverIcon(rolloverIcon);
		}
		final String tooltip = Messages.getResource(key + ".tooltip");
		if (tooltip != null && !tooltip.isEmpty()) {
			setToolTipText(MultiLineTooltips.wrapToolTip(tooltip));
		}
		final String mnemonic = Messages.getResource(key + ".mnemonic");
		if (mnemonic != null && !mnemonic.isEmpty()) {
			// Only the first character counts; for example "Save" gives the mnemonic 'S'.
			setMnemonic(mnemonic.charAt(0));
		}
	}

	@Override
	public void setAction(final Action action) {
		// super runs first, so the standard properties come from the action before the extra icons
		// are set on top.
		super.setAction(action);
		if (action instanceof AbstractSignerAction) {
			final AbstractSignerAction signerAction = (AbstractSignerAction) action;
			if (signerAction.getRolloverIcon() != null) {
				setRolloverEnabled(true);
				setRolloverIcon(signerAction.getRolloverIcon());
			}
			if (signerAction.getDisabledIcon() != null) {
				setDisabledIcon(signerAction.getDisabledIcon());
			}
		}
	}
}
