package de.dalrefen.ecard.client.gui.view.component.buttons;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JRadioButton;

/**
 * Radio button whose text is also its accessible name and that shows where the focus is.
 */
public class AccessibleRadioButton extends JRadioButton {

	private static final long serialVersionUID = 1L;

	public AccessibleRadioButton(final String text) {
		super(text);
		getAccessibleContext().setAccessibleName(text);
		setFocusPainted(true);
		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {
				setBorderPainted(true);
			}

			@Override
			public void focusLost(final FocusEvent e) {
				setBorderPainted(false);
			}
		});
	}
}
