package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Step that chooses the key providers for one key usage. The providers are kept in the form
 * (SelectKeysFormular); the serial number of the card and the path of the software key store
 * chosen as standard are kept in the step settings.
 */
public abstract class KeyProviderStep extends SkippableStep {

	private static final String CARD_PROVIDER_KEY = "keyprovider/_0/cardKP";

	private static final String SW_PROVIDER_KEY = "keyprovider/_0/softwareKP";

	private static final String IS_SAVE_AS_STANDARD_PROPERTY = "isSaveAsStandardProperty";

	private final KeyUsage keyUsage;

	protected KeyProviderStep(StepName stepName, KeyUsage keyUsage) {
		super(stepName);
		this.keyUsage = keyUsage;
	}

	public KeyUsage getKeyUsage() {
		return keyUsage;
	}

	/**
	 * Takes only forms that hold key providers.
	 */
	@Override
	public boolean setProcessFormular(StepFormular form) {
		if (!(form instanceof SelectKeysFormular)) {
			return false;
		}
		return super.setProcessFormular(form);
	}

	/**
	 * @return the providers of the form for this step's key usage (never null)
	 */
	public List<KeyProvider> getKeyProviderToUse() {
		if (form instanceof SelectKeysFormular) {
			List<KeyProvider> providers = ((SelectKeysFormular) form).getKeyProvider(keyUsage);
			if (providers != null) {
				return new ArrayList<>(providers);
			}
		}
		return new ArrayList<>();
	}

	public void addKeyProvider(KeyProvider keyProvider) {
		if (keyProvider != null && form instanceof SelectKeysFormular) {
			((SelectKeysFormular) form).addKeyProvider(keyProvider, keyUsage);
			notifyAllStateChangeListener(null, keyProvider);
		}
	}

	public void removeKeyProvider(KeyProvider keyProvider) {
		if (keyProvider != null && form instanceof SelectKeysFormular) {
			((SelectKeysFormular) form).removeKeyProvider(keyProvider, keyUsage);
			notifyAllStateChangeListener(keyProvider, null);
		}
	}

	/**
	 * Removes all providers of this key usage from the form (e.g. when a password is used
	 * instead). The providers chosen as standard stay in the settings.
	 */
	public void removeAllPropertiesProvider() {
		for (KeyProvider keyProvider : getKeyProviderToUse()) {
			((SelectKeysFormular) form).removeKeyProvider(keyProvider, keyUsage);
		}
		notifyAllStateChangeListener(null, null);
	}

	/**
	 * @return the serial number of the card chosen as standard, or null
	 */
	public String getFromConfigCardProvider() {
		return stepProperties.getProperty(CARD_PROVIDER_KEY);
	}

	/**
	 * @return the path of the software key store chosen as standard, or null
	 */
	public String getFromConfigSWProvider() {
		return stepProperties.getProperty(SW_PROVIDER_KEY);
	}

	public void setFromConfigSWProvider(String keyStorePath) {
		setOrRemove(SW_PROVIDER_KEY, keyStorePath);
	}

	/**
	 * @return true if the chosen keys are kept as standard (and the step is skipped next time)
	 */
	public boolean isSaveAsStandard() {
		return Boolean.parseBoolean(stepProperties.getProperty(IS_SAVE_AS_STANDARD_PROPERTY));
	}

	/**
	 * Complete when a provider with a selected alias is chosen and the licence lets the step be
	 * used.
	 */
	@Override
	public boolean isStateComplete() {
		List<KeyProvider> providers = getKeyProviderToUse();
		return !providers.isEmpty() && providers.get(0).getSelectedAlias() != null
				&& getLicenceTyp().useInProcess();
	}

	private void setOrRemove(String key, String value) {
		if (value == null || value.trim().isEmpty()) {
			stepProperties.remove(key);
		} else {
			stepProperties.setProperty(key, value);
		}
	}
}
