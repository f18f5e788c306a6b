package de.dalrefen.ecard.client.gui.view.component;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.dialog.AccessibleJLabel;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Header of a view: the title under the key prefix + ".displayname" and the text under the key
 * prefix + ".description". A missing key leaves its line out.
 */
public class DescriptionPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public DescriptionPanel(final String keyPrefix) {
		super(new BorderLayout(0, 4));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));

		final String title = Messages.getResource(keyPrefix + ".displayname");
		if (title != null) {
			final AccessibleJLabel titleLabel = new AccessibleJLabel(title);
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2f));
			add(titleLabel, BorderLayout.NORTH);
		}
		final String description = Messages.getResource(keyPrefix + ".description");
		if (description != null) {
			add(new AccessibleJLabel("<html>" + description + "</html>"), BorderLayout.CENTER);
		}
	}
}
