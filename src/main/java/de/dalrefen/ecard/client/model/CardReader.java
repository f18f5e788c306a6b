package de.dalrefen.ecard.client.model;

/**
 * A card reader and the serial number of the card in it (null if no card is present).
 */
public class CardReader {

	private final String name;

	private final String cardSerialNumber;

	public CardReader(String name, String cardSerialNumber) {
		this.name = name;
		this.cardSerialNumber = cardSerialNumber;
	}

	public String getName() {
		return name;
	}

	public String getCardSerialNumber() {
		return cardSerialNumber;
	}

	@Override
	public String toString() {
		return name;
	}
}
