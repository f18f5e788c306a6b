/*
 * A certificate-selection step for encryption that also offers encrypting with a password instead
 * of keys. setProcessFormular binds the step to an EncryptFormular and seeds the form's password
 * choice from the step properties when the form has none. usePassword(boolean) writes the choice
 * to both the form and the step properties, so the next binding restores it. While password mode
 * is on, the step counts as complete without a key selection, and a binding to a form already in
 * password mode removes the key providers.
 */
package de.dalrefen.ecard.client.encrypt.control.step;

import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.encrypt.gui.step.SelectCertificatesView;
import de.dalrefen.ecard.client.encrypt.model.formular.process.impl.EncryptFormular;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.util.HashMap;

public class SelectEncryptCertificates extends KeyProviderStep {

	/**
	 * Step-properties key that remembers the password choice between formulars.
	 */
	private static final String USE_PASSWORD_KEY = "usePassword";


	public SelectEncryptCertificates() {
		super(StepFactory.StepName.selectcertificates,KeyUsage.ENCRYPT);
	}

	/* (non-Javadoc)
	 * @see de.dalrefen.ecard.client.control.step.KeyProviderStep#setJComponent()
	 */
	@Override
	public void setJComponent() {
		viewPanel = new SelectCertificatesView(this);
	}

	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {

		// Every licence entry of this step starts as enable; for a step key K the map holds six
		// keys: K, K/software, K/certificate, K/certificate/software,
		// K/certificate/encryptmultiaddressee and K/password.
		HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<String, LicenceTyp>();

		processLicenceTypes.put(getLicenceTypKey(),
				LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/software",
				LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/certificate",
				LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/certificate/software",
				LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/certificate/encryptmultiaddressee",
				LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/password",
				LicenceTyp.enable);
		return processLicenceTypes;

	}


	@Override
	public boolean setProcessFormular(StepFormular form) {
		// Any other formular type is refused before the superclass binds it.
		if (!(form instanceof EncryptFormular)) {
			return false;
		}
		if (!super.setProcessFormular(form)) {
			return false;
		}
		this.form = form;

		// Read before seeding, so a value seeded just below does not trigger the provider removal
		// further down.
		Boolean usePassword = ((EncryptFormular) this.form).usePassword();

		// A missing property gives Boolean.valueOf(null), which is false.
		if (usePassword == null) {
			((EncryptFormular) this.form).usePassword(Boolean
					.valueOf(stepProperties
							.getProperty(USE_PASSWORD_KEY))
					.booleanValue());
		}
		if (usePassword != null && usePassword.booleanValue()) {
			removeAllPropertiesProvider();
		}
		return true;
	}

	public boolean usePassword() {

		if (form instanceof EncryptFormular) {
			// A null choice on the form counts as no password.
			if (((EncryptFormular) form).usePassword() != null) {
				return ((EncryptFormular) form).usePassword()
						.booleanValue();
			}
			return false;
		}
		return false;

	}

	public void usePassword(boolean value) {
		if (form instanceof EncryptFormular) {
			((EncryptFormular) form).usePassword(value);
			stepProperties.put(USE_PASSWORD_KEY, Boolean.toString(value));
		}

	}

	@Override
	public boolean isStateComplete() {
		if (form instanceof EncryptFormular) {

			// Password mode needs no certificates, so the superclass check is skipped.
			if (((EncryptFormular) form).usePassword() != null
			    && ((EncryptFormular) form).usePassword().booleanValue()) {
				return true;
			}
			return super.isStateComplete();
		} else {
			return false;
		}

	}

    @Override
    public boolean isSaveAsStandard() {
    	// A missing property parses to false.
    	String value = stepProperties.getProperty("isSaveAsStandardProperty");
    	return Boolean.parseBoolean(value);
    }

 
}
