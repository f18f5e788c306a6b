// Stand-in for the maker's smart-card JCA provider (not available; a device): the one virtual
// card reader. Its card is the PKCS#12 file named by the system property "ocf.card.file"; the
// PIN of the card is the password of that file.
package de.dalrefen.gov2.jca_provider;

import java.io.File;

public final class OCFCardReader {

	public static final String CARD_FILE_PROPERTY = "ocf.card.file";

	private static final OCFCardReader INSTANCE = new OCFCardReader();

	private OCFCardService card;

	private OCFCardReader() {
	}

	static OCFCardReader getInstance() {
		return INSTANCE;
	}

	public String getName() {
		return "OCF Virtual Card Reader 0";
	}

	public boolean isCardPresent() {
		return getCardService() != null;
	}

	/**
	 * Die Seriennummer der Karte (der Dateiname ohne Endung) oder null, wenn keine Karte steckt.
	 */
	public String getCardSerialNumber() {
		OCFCardService service = getCardService();
		if (service == null) {
			return null;
		}
		String name = service.getFile().getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The card in the reader; the same card object (retry counter, transaction) as long as the
	 * setting names the same file.
	 */
	synchronized OCFCardService getCardService() {
		String name = System.getProperty(CARD_FILE_PROPERTY);
		File file = name == null || name.isBlank() ? null : new File(name).getAbsoluteFile();
		if (file == null || !file.isFile()) {
			card = null;
		} else if (card == null || !card.getFile().equals(file)) {
			card = new OCFCardService(file);
		}
		return card;
	}
}
