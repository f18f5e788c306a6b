package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.view.component.SignedFileChooser;
import de.dalrefen.ecard.client.model.Document;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Erzeugt die Aktion für das Auswählen der zu signierenden bzw. zu prüfenden
 * bzw. zu siegelnden Datei.
 *
 */
public class SelectSignedFileAction extends AbstractSignerAction {

	/**
	 * The handler field is transient, so a deserialized action has no handler.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Wird das Objekt beim Erzeugen übergeben und stellt bei erfolgter
	 * Auswahl einer Datei die gewählte Datei zum Laden bereit.
	 */
	private transient SelectedFileHandler selectFileHandler;

	/**
	 * Gibt an, ob die gewählten Dateien existieren müssen.
	 */
	private boolean mustExists = true;

	/**
	 * Erzeugt die Aktion für das Auswählen der zu signierenden bzw. zu prüfenden
	 * bzw. zu siegelnden Datei.
	 *
	 * @param key Schlüssel für die Beschreibung des Aktion.
	 * @param parentComponent Übergeordnete Komponente.
	 * @param handler Wird das Objekt beim Erzeugen übergeben und stellt bei erfolgter Auswahl einer Datei
	 * die gewählte Datei zum Laden bereit.
	 */
	protected SelectSignedFileAction(String key, Component parentComponent,
			SelectedFileHandler handler) {
		super(key, parentComponent);
		setKeyAndIcon(true);
		this.selectFileHandler = handler;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The chooser opens in the folder the handler last reported, so a new selection continues
		// where the previous one ended.
		File lastDir = selectFileHandler.getLastFolder();
		SignedFileChooser chooser = new SignedFileChooser(lastDir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		chooser.setDialogTitle(Messages.getString(actionKeyName + ".dialog.title"));
		// Any result other than approve, including closing the dialog, reaches the handler as null
		// through setFilesToLoad.
		if (chooser.showDialog(parent, Messages.getString(actionKeyName + ".dialog.button")) == JFileChooser.APPROVE_OPTION) {
			File[] selectedFiles = chooser.getSelectedFiles();
			// Prüfe zuerst, ob Mehrfachauswahl getätigt wurde..
			if (selectedFiles != null && selectedFiles.length != 0) {
				// Multi-selection is on, so this is the normal path. The files reach the handler
				// together, once; while mustExists is set, each missing file raises its own message
				// instead.
				List<File> filesToLoad = new ArrayList<>();
				for (File f : selectedFiles) {
					if (f.exists()) {
						filesToLoad.add(f);
					} else if (mustExists) {
						String message = MessageFormat.format(Messages
								.getString("dialog.selectfile.failure.message"),
								f.getAbsolutePath());
						Document
								.getInstance()
								.displayRedundantMessages(
										parent,
										"selectfile.failure",
										message,
										1, JOptionPane.ERROR_MESSAGE,
										false);
					} else {
						// Es muss nicht vorhanden sein.
						filesToLoad.add(f);
					}
				}
				if (!filesToLoad.isEmpty()) {
					selectFileHandler.setFilesToLoad(filesToLoad.toArray(new File[0]));
				}
			} else {
				// Einzel-Auswahl!
				File selectedFile = chooser.getSelectedFile();
				// This branch only runs when the array is null or empty. A missing file is
				// reported only when mustExists is set; otherwise it is passed on unchanged.
				if (selectedFile.exists()) {
					selectFileHandler.setFileToLoad(selectedFile);
				} else if (mustExists) {
					String message = MessageFormat.format(Messages
							.getString("dialog.selectfile.failure.message"),
							selectedFile.getAbsolutePath());
					Document
							.getInstance()
							.displayRedundantMessages(
									parent,
									"selectfile.failure",
									message,
									1, JOptionPane.ERROR_MESSAGE,
									false);
				} else {
					// Es muss nicht vorhanden sein.
					selectFileHandler.setFileToLoad(selectedFile);
				}
			}
		} else {
			// Wenn der User abgebrochen hat...
			selectFileHandler.setFilesToLoad(null);
		}
	}
}
