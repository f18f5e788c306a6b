package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.model.CardReader;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus;
import de.dalrefen.ecard.client.model.keyprovider.CardKey;

import java.util.List;

/**
 * What a caller may ask the main window: state, version and the card readers (those of the card
 * provider "OCF").
 */
public class ClientView {

	public FrameworkStatus getStatus() {
		return new FrameworkStatus(Document.getInstance().getCurrentFrameworkState());
	}

	public String getVersion() {
		return Config.getComponentVersion();
	}

	/**
	 * @return true if a card with the serial number is in a reader
	 */
	public boolean checkCard(final String cardnumber) {
		if (cardnumber == null) {
			return false;
		}
		for (final CardReader reader : getAvailableCardReader()) {
			if (cardnumber.equals(reader.getCardSerialNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the card readers, each with the serial number of its card (null without a card)
	 */
	public List<CardReader> getAvailableCardReader() {
		return CardKey.getCardReaders();
	}

	/**
	 * Resets the card state: the card keys chosen in the active process are dropped, so the cards
	 * are read again when they are chosen next.
	 *
	 * @return true if the reset was done
	 */
	public boolean reinitCards() {
		return Document.getInstance().getActionFactory().createResetCardAction().reset();
	}
}
