package de.dalrefen.ecard.client.gui.view.component;

import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Static helpers for Swing components.
 */
public final class JComponentUtils {

	private static final String ELLIPSIS = "...";

	/** Where a text that is too long is cut. */
	public enum CutMode {
		MODE_MIDDLE
	}

	private JComponentUtils() {
	}

	/**
	 * Adds the listener to the container and to every component inside it.
	 */
	public static void setKeyListenerToAllComponents(final Container container, final KeyListener listener) {
		container.addKeyListener(listener);
		for (final Component component : container.getComponents()) {
			if (component instanceof Container) {
				setKeyListenerToAllComponents((Container) component, listener);
			} else {
				component.addKeyListener(listener);
			}
		}
	}

	/**
	 * Runs the action if the key event matches its accelerator and the action is enabled.
	 */
	public static void callAction(final KeyEvent event, final Action action) {
		if (event == null || action == null || !action.isEnabled()) {
			return;
		}
		final Object accelerator = action.getValue(Action.ACCELERATOR_KEY);
		if (accelerator instanceof KeyStroke
				&& accelerator.equals(KeyStroke.getKeyStrokeForEvent(event))) {
			action.actionPerformed(new ActionEvent(event.getSource(), ActionEvent.ACTION_PERFORMED,
					(String) action.getValue(Action.ACTION_COMMAND_KEY)));
			event.consume();
		}
	}

	/**
	 * Mean width of one character in the component's font, at least 1.
	 */
	public static int getFontWidth(final JComponent component) {
		final FontMetrics metrics = component.getFontMetrics(component.getFont());
		return Math.max(1, metrics.charWidth('x'));
	}

	/**
	 * Cuts a text to at most maxChars characters and marks the cut with "...".
	 */
	public static String cutString(final String text, final int maxChars, final CutMode mode) {
		if (text == null || text.length() <= maxChars || maxChars <= ELLIPSIS.length()) {
			return text;
		}
		final int keep = maxChars - ELLIPSIS.length();
		final int head = (keep + 1) / 2;
		final int tail = keep - head;
		return text.substring(0, head) + ELLIPSIS + text.substring(text.length() - tail);
	}

	/**
	 * Shows the component as the licence says: hidden if not visible, disabled with all its
	 * children if not editable.
	 */
	public static void setLookByLicence(final JComponent component, final LicenceTyp licenceTyp) {
		if (component == null || licenceTyp == null) {
			return;
		}
		component.setVisible(licenceTyp.isVisible());
		setEnabledAll(component, licenceTyp.isEditable());
	}

	/**
	 * As {@link #setLookByLicence(JComponent, LicenceTyp)}, and adds the component to the parent
	 * with the constraints only if the licence makes it visible.
	 */
	public static void setLookByLicence(final JComponent component, final LicenceTyp licenceTyp,
			final Container parent, final Object constraints) {
		setLookByLicence(component, licenceTyp);
		if (licenceTyp != null && licenceTyp.isVisible()) {
			parent.add(component, constraints);
		}
	}

	private static void setEnabledAll(final Component component, final boolean enabled) {
		component.setEnabled(enabled);
		if (component instanceof Container) {
			for (final Component child : ((Container) component).getComponents()) {
				setEnabledAll(child, enabled);
			}
		}
	}
}
