/*
 * A server settings page with one field, labelled by the "url" key, that loads and saves the BNotK
 * server URL of the sign settings. Layout, loading and saving come from ServerSettingsPanel.
 */
package de.dalrefen.ecard.client.sign.gui.dialog.config.components;

import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;

/**
 * Settings page of the BNotK signing server: its address, kept in the sign settings.
 */
public class BNotKServerPanel extends ServerSettingsPanel {

	public BNotKServerPanel(SignProcess process, LicenceTyp licenceTyp) {
		super(process, licenceTyp, "config.dialog.bnotk", "url");
	}

	@Override
	protected String[] read(SignConfig signConfig) {
		return new String[] {signConfig.getBNotKServerUrl()};
	}

	@Override
	protected void write(SignConfig signConfig, String[] values) {
		// values[0] is the trimmed text of the only field, as save builds it.
		signConfig.setBNotKServerUrl(values[0]);
	}
}
