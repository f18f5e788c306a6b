package de.dalrefen.ecard.client.gui.view.component.buttons;

import de.dalrefen.ecard.client.gui.IconScalingUtils;

import javax.swing.ImageIcon;

/**
 * Loads the icons of a button or action from the keys key + ".icon" and key + ".rollover.icon".
 */
public final class IconButtonUtil {

	private IconButtonUtil() {
	}

	/** The icon named under key + ".icon", or null. */
	public static ImageIcon getPropertyIcon(final String key) {
		return IconScalingUtils.createMultiResIcon(key + ".icon");
	}

	/** The icon named under key + ".rollover.icon", or null. */
	public static ImageIcon getRolloverIcon(final String key) {
		return IconScalingUtils.createMultiResIcon(key + ".rollover.icon");
	}
}
