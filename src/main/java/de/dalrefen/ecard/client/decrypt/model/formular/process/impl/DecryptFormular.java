/*
 * Adds the unpack-after-decrypt choice to the shared crypt form as a Boolean whose null means not
 * chosen yet. The copy constructor carries it over, and setDefault resets it to null after the
 * parent's reset.
 */
package de.dalrefen.ecard.client.decrypt.model.formular.process.impl;

import de.dalrefen.ecard.client.decrypt.model.formular.process.DecryptProcessFormular;

/**
 * Form of the decrypt process.
 */
public class DecryptFormular extends CryptFormular implements DecryptProcessFormular {

	private Boolean extractZipArchiv;

	public DecryptFormular() {
	}

	public DecryptFormular(DecryptFormular formular) {
		super(formular);
		extractZipArchiv = formular.extractZipArchiv;
	}

	@Override
	public void setDefault() {
		super.setDefault();
		extractZipArchiv = null;
	}

	@Override
	public Boolean extractZipArchiv() {
		return extractZipArchiv;
	}

	@Override
	public void extractZipArchiv(boolean extractZipArchiv) {
		this.extractZipArchiv = extractZipArchiv;
	}
}
