package de.dalrefen.ecard.client.model.licence;

/**
 * Licence keys of the functions that belong to no single process.
 */
public final class Licence {

	/**
	 * General licence keys with the licence they have when nothing else declares them.
	 * toString() gives the key path.
	 */
	public enum Keys {
		/** Managing and running subsequent processes. */
		general_actions_settings_subsequentprocess("general/actions/settings/subsequentprocess", LicenceTyp.enable),
		/** The web service integrated in the program (SOAP service, own config file). */
		general_integratedws("general/integratedws", LicenceTyp.disable);

		private final String key;

		private final LicenceTyp defaultTyp;

		Keys(String key, LicenceTyp defaultTyp) {
			this.key = key;
			this.defaultTyp = defaultTyp;
		}

		public LicenceTyp getDefaultTyp() {
			return defaultTyp;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	private Licence() {
	}
}
