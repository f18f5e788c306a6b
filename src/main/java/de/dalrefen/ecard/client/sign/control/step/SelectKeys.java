/*
 * Signing-key selection step of the signing process. It accepts only a SelectKeysFormular, shows a
 * SelectKeysView, and enables its default licence entries. It also works out two values: the card
 * serial number, where a non-blank serial from the request form wins over the configured card
 * provider, and the software keystore path read from the configured software provider.
 */
package de.dalrefen.ecard.client.sign.control.step;

import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.gui.step.SelectKeysView;

import java.nio.file.Path;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * In this class you can select the keys used for signing.
 */

public class SelectKeys extends KeyProviderStep {
	private static final Logger LOG = LogManager.getLogger(SelectKeys.class);

	/**
	 * Creates a new key selection step for signing.
	 **/
	public SelectKeys() {
		// KeyUsage.SIGN is handed to the base step, so the key provider works with signing keys
		// for this step.
		super(StepFactory.StepName.selectkeys, KeyUsage.SIGN);
	}

	/**
	 * Sets a new {@link SelectKeysView} as jComponent.
	 * 
	 * @see de.dalrefen.ecard.client.control.step.Step#setJComponent()
	 **/
	@Override
	public void setJComponent() {
		viewPanel = new SelectKeysView(this);
	}

	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		// Each entry is the step's own licence key or a sub-key built from it, and every one
		// starts as enable.
		HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<String, LicenceTyp>();

		processLicenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/signaturelevel", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/software", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/signservice", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/BNotK", LicenceTyp.enable);

		return processLicenceTypes;
	}

	@Override
	public boolean setProcessFormular(StepFormular form) {
		// Other form types are turned down here, before the base class can take them.
		if (!(form instanceof SelectKeysFormular)) {
			return false;
		}
		return super.setProcessFormular(form);
	}

	/**
	 * Retrieves the serialnumber in process request {@link StepFormular} or
	 * from process config.
	 **/

	public String getSerialnumber() {
		// The configured serial is read first so it can be returned whenever the request gives
		// none. For example, a request serial of "  " trims to empty, so the configured value is
		// returned.
		String serialnumber = super.getFromConfigCardProvider();

		if (form instanceof SelectKeysFormular && ((SelectKeysFormular) form).getSerialnumber() != null && !((SelectKeysFormular) form).getSerialnumber().trim().isEmpty()) {
			String serialnumberParam = ((SelectKeysFormular) form).getSerialnumber();
			LOG.debug("serialnumber aus Request {}", serialnumberParam);
			return serialnumberParam;

		}
		LOG.debug("serialnumber aus Config : '{}'", serialnumber == null || serialnumber.trim().isEmpty() ? " ist in Konfiguration nicht gespeichert." : serialnumber);
		return serialnumber;

	}

	/**
	 * Gets the already configured software keyStore as {@link Path}
	 * 
	 */
	public Path getSWkeyStore() {
		final String keyStorePathString = super.getFromConfigSWProvider();

		Path keyStorePath = null;
		// A null or blank configured string gives null rather than a Path, so callers must check
		// for null. Path.of can throw InvalidPathException on a malformed string.
		if (keyStorePathString != null && !keyStorePathString.trim().isEmpty()) {
			keyStorePath = Path.of(keyStorePathString);
		} else {
			return null;
		}

		LOG.debug("keystore in config : keyprovider/_0/softwareKP : Path = {}", keyStorePath == null ? " ist nicht gespeichert " : keyStorePath);
		return keyStorePath;
	}

	/**
	 * Gets the processPolicy of the {@code document}.
	 * 
	 * @return the {@code processPolicy} object from {@code document}
	 */

	public ProcessPolicy getProcessPolicy() {
		return Document.getInstance().getProcessPolicy();
	}
}
