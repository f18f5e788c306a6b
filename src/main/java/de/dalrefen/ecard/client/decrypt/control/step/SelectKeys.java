/*
 * Lets the decrypt process either use a password or pick keys from key providers created for
 * KeyUsage.DECRYPT. The choice is kept in the DecryptProcessFormular's usePassword flag. When the
 * form has no value, setProcessFormular fills it from the step property usePassword, and
 * usePassword(boolean) writes both the form and that property. isStateComplete accepts password
 * mode at once. Otherwise it checks the providers from getKeyProviderToUse against the product
 * licences.
 */
package de.dalrefen.ecard.client.decrypt.control.step;

import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.decrypt.gui.step.SelectKeysView;
import de.dalrefen.ecard.client.decrypt.model.formular.process.DecryptProcessFormular;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.model.keyprovider.SignServiceKey;
import de.dalrefen.ecard.client.model.keyprovider.SoftwareKey;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.util.HashMap;
import java.util.List;

public class SelectKeys extends KeyProviderStep {

	private static final String USE_PASSWORD_KEY = "usePassword";

	public SelectKeys() {
		super(StepFactory.StepName.selectkeys, KeyUsage.DECRYPT);
	}

	@Override
	public void setJComponent() {
		viewPanel = new SelectKeysView(this);
	}

	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<String, LicenceTyp>();
		// Defaults enable the step, its certificate and software-certificate sub-keys and password
		// mode. The netsigner key read in isStateComplete gets no default here.
		processLicenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/certificate", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/certificate/software", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/password", LicenceTyp.enable);
		return processLicenceTypes;
	}

	@Override
	public boolean setProcessFormular(StepFormular form) {
		if (!(form instanceof DecryptProcessFormular)) {
			return false;
		} else {
			if (!super.setProcessFormular(form)) {
				return false;
			}
			this.form = form;
			// The value is read before the default below is applied. A true taken from the step
			// properties therefore does not remove the providers; only a true already set in the
			// form does.
			Boolean usePassword = ((DecryptProcessFormular) this.form).usePassword();
			if (usePassword == null) {
				((DecryptProcessFormular) this.form).usePassword(Boolean.valueOf(stepProperties.getProperty(USE_PASSWORD_KEY)));
			}

			if (usePassword != null && usePassword) {
				// wenn ein passwort genutzt wird müssen die keyprovider
				// nicht genutzt werden
				removeAllPropertiesProvider();
			}
			return true;
		}
	}

	/**
	 * Liefert ob eine passwort basierte Verschlüsselung genutzt werden soll
	 * 
	 * @return ob eine passwort basierte Verschlüsselung genutzt werden soll
	 */
	public boolean usePassword() {
		// Any other form type and an unset flag both count as false.
		if (form instanceof DecryptProcessFormular) {
			if (((DecryptProcessFormular) form).usePassword() != null) {
				return ((DecryptProcessFormular) form).usePassword();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Setzt ob eine passwort basierte Verschlüsselung genutzt werden soll
	 * 
	 * @param usePassword
	 *            soll eine passwort basierte Verschlüsselung genutzt werden
	 */
	public void usePassword(boolean usePassword) {
		if (form instanceof DecryptProcessFormular) {
			((DecryptProcessFormular) form).usePassword(usePassword);
			// Persisting the choice lets later forms without a value start from it. With no
			// DecryptProcessFormular attached, nothing is stored.
			stepProperties.put(USE_PASSWORD_KEY, Boolean.toString(usePassword));
		}
	}

	@Override
	public boolean isStateComplete() {
		// Password mode needs no key, so the step is complete whatever the providers hold.
		if (usePassword()) {
			return true;
		}
		boolean keyProviderOK = false;
		List<KeyProvider> keyProviderToUse = getKeyProviderToUse();
		// Only the first provider's selected alias is checked before the loop, and each provider
		// in the loop may then overwrite the flag.
		if (keyProviderToUse != null && !keyProviderToUse.isEmpty() && keyProviderToUse.get(0).getSelectedAlias() != null) {
			// Example: a SoftwareKey with a usable licence sets the flag to true. A following
			// SignServiceKey with a usable licence but no alias then resets it to false. If the
			// netsigner licence is not usable, the earlier true stays.
			for (KeyProvider keyProvider : keyProviderToUse) {
				if (keyProvider instanceof SoftwareKey) {
					// Each provider type is checked against its own licence sub-key: software,
					// netsigner, or the plain certificate key for any other type.
					if (Document.getInstance().getProductFunctions().getLicence(getLicenceTypKey() + "/certificate/software").useInProcess()) {
						keyProviderOK = true;
					}
				} else if (keyProvider instanceof SignServiceKey) {
					if (Document.getInstance().getProductFunctions().getLicence(getLicenceTypKey() + "/certificate/netsigner").useInProcess()) {
						keyProviderOK = keyProvider.getSelectedAlias() != null;
					}
				} else {
					if (Document.getInstance().getProductFunctions().getLicence(getLicenceTypKey() + "/certificate").useInProcess()) {
						keyProviderOK = true;
					}
				}
			}
		}
		return keyProviderOK;
	}

}
