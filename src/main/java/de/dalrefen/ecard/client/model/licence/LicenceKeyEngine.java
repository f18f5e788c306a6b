package de.dalrefen.ecard.client.model.licence;

/**
 * Reads a licence key. This program holds no key format and no key material, so no key is
 * accepted: the constructor refuses every key.
 */
public class LicenceKeyEngine {

	private String kundennummer;

	private String edition;

	/**
	 * @throws IllegalArgumentException for every key
	 */
	public LicenceKeyEngine(String licenceKey) {
		throw new IllegalArgumentException("Lizenzschlüssel ungültig");
	}

	public String getKundennummer() {
		return kundennummer;
	}

	public String getEdition() {
		return edition;
	}
}
