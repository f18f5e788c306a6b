/*
 * Lets the user pick one target folder in a directory chooser and hands its absolute path, or null
 * on cancel, to the handler given at construction. The chooser opens at the handler's last folder
 * and shows system icons.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.GUIUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class SelectTargetFolderAction extends AbstractSignerAction {
	private static final long serialVersionUID = 1L;
	/**
	 * Receives the chosen path on every run; it is transient, so it is not serialized with the
	 * action and is set only by the constructor.
	 */
	private transient SelectTargetFolderHandler selectTargetFolderhandler;

	protected SelectTargetFolderAction(String key, Component parent, SelectTargetFolderHandler handler) {
		super(key, parent);
		setKeyAndIcon(true);
		this.selectTargetFolderhandler = handler;
	}

	public void actionPerformed(ActionEvent evt) {
		JFileChooser chooser = new JFileChooser(
				selectTargetFolderhandler.getLastFolder()) {
			private static final long serialVersionUID = 1L;
			@SuppressWarnings("synthetic-access")
			@Override
			public Icon getIcon(File f) {
				// Prefers the platform's system icon for each entry and falls back to the
				// chooser's own icon when the file system view returns none.
				Icon fileIcon = FileSystemView.getFileSystemView()
						.getSystemIcon(f);
				if (fileIcon == null) {
					fileIcon = super.getIcon(f);
				}
				return fileIcon;
			}
		};
	    // The dialog size is derived from the parent component.
	    chooser.setPreferredSize(GUIUtils.createChooserDimension(parent));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogTitle(Messages.getString(actionKeyName + ".dialog.title"));
		if (chooser.showDialog(parent, Messages.getString(actionKeyName + ".dialog.button")) == JFileChooser.APPROVE_OPTION) {
			// The handler gets an absolute path string, not a File; any result other than approve,
			// such as cancel or closing the dialog, reaches it as null.
			selectTargetFolderhandler.setTargetFolder(chooser.getSelectedFile().getAbsolutePath());
		} else {
			selectTargetFolderhandler.setTargetFolder(null);
		}
	}
}
