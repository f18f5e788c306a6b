package de.dalrefen.ecard.client.model.formular.steps;

import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

import java.util.List;

/**
 * Form part holding the key providers chosen per key usage.
 */
public interface SelectKeysFormular extends SkippableStepFormular {

	/**
	 * @return a copy of the providers chosen for the usage (never null), so callers may remove
	 *         providers while they walk through it
	 */
	List<KeyProvider> getKeyProvider(KeyUsage keyUsage);

	void addKeyProvider(KeyProvider keyProvider, KeyUsage keyUsage);

	void removeKeyProvider(KeyProvider keyProvider, KeyUsage keyUsage);

	/**
	 * @return the serial number of the card a request asks for, or null
	 */
	String getSerialnumber();
}
