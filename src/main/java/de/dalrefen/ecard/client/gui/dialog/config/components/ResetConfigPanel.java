/*
 * The panel holds a wrapped description text and one button that runs the given action, which does
 * the resetting. With border set, the title appears in a titled border; without it there is a
 * plain 10 pixel margin, and the title is shown only where a caller uses getTitle, as the settings
 * dialog does for the tab text.
 */
package de.dalrefen.ecard.client.gui.dialog.config.components;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings page that resets the settings of one process with the given action. Texts are read
 * under key + ".title" and key + ".description".
 */
public class ResetConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final String key;

	public ResetConfigPanel(final String key, final Action resetAction, final boolean border) {
		super(new BorderLayout());
		this.key = key;
		final JPanel content = new JPanel(new BorderLayout(0, 10));
		if (border) {
			content.setBorder(ComponentUtils.createTitledCurvedBorder(key + ".title"));
		} else {
			content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}
		// The html wrapping lets a long description break over several lines in the label.
		final JLabel description = new JLabel("<html>" + Messages.getString(key + ".description") + "</html>");
		content.add(ComponentUtils.makeFocusable(description), BorderLayout.NORTH);
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final IconButton resetButton = new IconButton();
		resetButton.setAction(resetAction);
		buttonPanel.add(resetButton);
		content.add(buttonPanel, BorderLayout.CENTER);
		// Placed at NORTH, the content keeps its preferred height at the top of a taller panel.
		add(content, BorderLayout.NORTH);
	}

	/** Title of the page. */
	public String getTitle() {
		// Read on each call under the key's ".title" entry, the same text the titled border uses.
		return Messages.getString(key + ".title");
	}
}
