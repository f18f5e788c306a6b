/*
 * Encrypt form that adds the zip choice to the shared crypt form, kept as a Boolean where null
 * means the user has not chosen yet.
 */
package de.dalrefen.ecard.client.encrypt.model.formular.process.impl;

import de.dalrefen.ecard.client.decrypt.model.formular.process.impl.CryptFormular;
import de.dalrefen.ecard.client.encrypt.model.formular.process.EncryptProcessFormular;

/**
 * Form of the encrypt process.
 */
public class EncryptFormular extends CryptFormular implements EncryptProcessFormular {

	private Boolean createZipArchiv;

	public EncryptFormular() {
	}

	public EncryptFormular(EncryptFormular formular) {
		super(formular);
		createZipArchiv = formular.createZipArchiv;
	}

	@Override
	public void setDefault() {
		super.setDefault();
		// Reset to null rather than false, so the choice counts as unset again.
		createZipArchiv = null;
	}

	@Override
	public Boolean createZipArchiv() {
		return createZipArchiv;
	}

	@Override
	public void createZipArchiv(boolean createZipArchiv) {
		this.createZipArchiv = createZipArchiv;
	}
}
