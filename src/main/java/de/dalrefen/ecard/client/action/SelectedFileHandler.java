package de.dalrefen.ecard.client.action;

import java.io.File;

/**
 * Interface um das Handling des Laden von Dateien in den Speicher des Modells
 *
 */
public interface SelectedFileHandler {
	/**
	 * Wenn ein Dialog eine einzelne Datei zurück gibt.
	 *
	 * @param file
	 *            Zu ladende Datei
	 */
	public abstract void setFileToLoad(File file);
	
	/**
	 * Wenn ein Dialog ein File Array zurückgibt.
	 *
	 * @param files
	 *            Zu ladende Dateien; <code>null</code>, wenn abgebrochen wurde
	 */
	public abstract void setFilesToLoad(File[] files) ;

	/**
	 * Supplies the folder that SelectSignedFileAction opens its chooser in.
	 */
	public abstract File getLastFolder();
	
}
