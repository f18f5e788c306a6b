package de.dalrefen.ecard.client.model;

/**
 * Where results are written: next to the source, into one chosen folder, or as configured.
 */
public enum TargetFolderType {
	useDefault,
	sameAsSourceFolder,
	oneSpecial
}
