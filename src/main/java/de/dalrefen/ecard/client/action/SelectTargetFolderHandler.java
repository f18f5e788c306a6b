package de.dalrefen.ecard.client.action;

import java.io.File;

/**
 * Interface um das ZielOrdner Handling zu kapseln.
 *
 */
public interface SelectTargetFolderHandler {

	/**
	 * Setzt den gewählten Zielordner; <code>null</code>, wenn keiner gewählt wurde.
	 * @param path Zielordner Pfad
	 */
	public abstract void setTargetFolder(String path);

	/**
	 * Setzt der letzte verwendete Ordner für signierte Daten im lokalen Modus
	 * abgespeichert werden sollen.
	 * @param path Zielordner Pfad
	 */
	public abstract void setLocalCopyFolder(String path);

	/**
	 * Setze identischen Ablageort wie die signierte Datei.
	 */
	public abstract void setSameAsSource();

	/**
	 * Gibt den zuletzt ausgewählten finalen Zielordner zurück.
	 *
	 * @return File Zielordner
	 */
	public abstract File getLastFolder();

	/**
	 * Gibt den zuletzt ausgewählten Ziel-Ordner für das Abspeichern der
	 * signierten Datei auf der lokalen Festplatte zurück.
	 * 
	 * @return File Zielordner für lokale Kopie.
	 */
	public abstract File getLastLocalCopyFolder();
}
