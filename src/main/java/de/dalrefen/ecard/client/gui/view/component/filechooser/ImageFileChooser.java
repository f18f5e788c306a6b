/*
 * Sets up a chooser for one image file, filtering png, jpg, jpeg and gif by default, with a label
 * accessory that previews the selection. Each change of the selected file clears the label. For an
 * existing regular file that loads with a positive size, it then shows a copy scaled to fit 120
 * pixels.
 */
package de.dalrefen.ecard.client.gui.view.component.filechooser;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser for an image (png, jpg, gif) with a small preview of the selected file.
 */
public class ImageFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	private static final int PREVIEW_SIZE = 120;

	public ImageFileChooser(final File currentDirectory) {
		super(currentDirectory);
		setFileSelectionMode(FILES_ONLY);
		setMultiSelectionEnabled(false);
		final FileNameExtensionFilter filter = new FileNameExtensionFilter("*.png | *.jpg | *.jpeg | *.gif",
				"png", "jpg", "jpeg", "gif");
		addChoosableFileFilter(filter);
		setFileFilter(filter);

		final JLabel preview = new JLabel();
		preview.setHorizontalAlignment(SwingConstants.CENTER);
		// The label is 10 pixels larger to hold the 5-pixel empty border on each side.
		preview.setPreferredSize(new Dimension(PREVIEW_SIZE + 10, PREVIEW_SIZE + 10));
		preview.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setAccessory(preview);
		addPropertyChangeListener(SELECTED_FILE_CHANGED_PROPERTY, (PropertyChangeEvent evt) -> {
			final File file = (File) evt.getNewValue();
			// Clearing first means a directory, a missing file or an image that does not load
			// leaves the preview empty instead of showing the previous image.
			preview.setIcon(null);
			if (file != null && file.isFile()) {
				final ImageIcon icon = new ImageIcon(file.getAbsolutePath());
				if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
					// The scale is capped at 1, so small images are never enlarged: 600x300 gives
					// 0.2 and a 120x60 preview, while 80x40 stays 80x40.
					final double scale = Math.min(1.0,
							(double) PREVIEW_SIZE / Math.max(icon.getIconWidth(), icon.getIconHeight()));
					preview.setIcon(new ImageIcon(icon.getImage().getScaledInstance(
							(int) (icon.getIconWidth() * scale), (int) (icon.getIconHeight() * scale),
							Image.SCALE_SMOOTH)));
				}
			}
		});
	}
}
