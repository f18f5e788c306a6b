/*
 * Opens a chooser in the given directory, sized by GUIUtils, with extension filters for signature,
 * PDF and XML files. The accept-all filter stays selected, so every file is listed until the user
 * picks a filter.
 */
package de.dalrefen.ecard.client.gui.view.component;

import de.dalrefen.ecard.client.gui.GUIUtils;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser for signed files, offering filters for the signature formats.
 */
public class SignedFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public SignedFileChooser(final File currentDirectory) {
		super(currentDirectory);
		setPreferredSize(GUIUtils.createChooserDimension(null));
		addChoosableFileFilter(new FileNameExtensionFilter("*.p7s | *.pkcs7", "p7s", "pkcs7"));
		addChoosableFileFilter(new FileNameExtensionFilter("*.pdf", "pdf"));
		addChoosableFileFilter(new FileNameExtensionFilter("*.xml", "xml"));
		setFileFilter(getAcceptAllFileFilter());
	}
}
