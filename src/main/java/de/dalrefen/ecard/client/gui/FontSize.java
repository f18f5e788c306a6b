package de.dalrefen.ecard.client.gui;

/**
 * Font sizes the user can choose. The name is stored in the config as it is ("user.font").
 */
public enum FontSize {
	SMALL(12, 14), MEDIUM(14, 17), LARGE(17, 20);

	private final int textSize;

	private final int headerSize;

	FontSize(final int textSize, final int headerSize) {
		this.textSize = textSize;
		this.headerSize = headerSize;
	}

	/** Size of the normal text in points. */
	public int getTextSize() {
		return textSize;
	}

	/** Size of headers and table rows in points. */
	public int getHeaderSize() {
		return headerSize;
	}
}
