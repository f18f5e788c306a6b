package de.dalrefen.ecard.client.encrypt.control.step;

import de.dalrefen.ecard.client.control.step.AbstractSelectTargetDir;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.encrypt.gui.step.SelectTargetDirView;
import de.dalrefen.ecard.client.encrypt.model.formular.process.EncryptProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.util.HashMap;

/**
 * Target folder of the encrypted files, and whether the files are put into one ZIP archive
 * before they are encrypted.
 */
public class SelectTargetDir extends AbstractSelectTargetDir {

	private static final String ZIP_SOURCE_BEFORE_ENCRYPT = "zipSourceBeforeEncrypt";

	public SelectTargetDir() {
		super(StepFactory.StepName.selecttargetfolder);
	}

	@Override
	public void setJComponent() {
		viewPanel = new SelectTargetDirView(this);
	}

	/**
	 * @return true if the form says the files are zipped before encrypting
	 */
	public boolean zipSourceBeforeEncrypt() {
		if (form instanceof EncryptProcessFormular) {
			Boolean createZipArchiv = ((EncryptProcessFormular) form).createZipArchiv();
			return createZipArchiv != null && createZipArchiv;
		}
		return false;
	}

	public void zipSourceBeforeEncrypt(boolean zipSourceBeforeEncrypt) {
		if (form instanceof EncryptProcessFormular) {
			((EncryptProcessFormular) form).createZipArchiv(zipSourceBeforeEncrypt);
		}
		stepProperties.setProperty(ZIP_SOURCE_BEFORE_ENCRYPT, Boolean.toString(zipSourceBeforeEncrypt));
	}

	@Override
	public boolean setProcessFormular(StepFormular form) {
		if (!(form instanceof EncryptProcessFormular) || !super.setProcessFormular(form)) {
			return false;
		}
		this.form = form;
		EncryptProcessFormular encryptFormular = (EncryptProcessFormular) form;
		// A form without a choice takes the stored one; a choice of the form is stored.
		if (encryptFormular.createZipArchiv() == null) {
			encryptFormular.createZipArchiv(Boolean.parseBoolean(stepProperties.getProperty(ZIP_SOURCE_BEFORE_ENCRYPT)));
		} else {
			zipSourceBeforeEncrypt(encryptFormular.createZipArchiv());
		}
		return true;
	}

	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		HashMap<String, LicenceTyp> processLicenceTypes = super.getDefaultLicenceTypes();
		processLicenceTypes.put(getLicenceTypKey() + "/zip", LicenceTyp.enable);
		return processLicenceTypes;
	}
}
