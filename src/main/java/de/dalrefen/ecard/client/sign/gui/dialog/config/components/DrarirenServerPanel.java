/*
 * A two-field server settings page: the field keys "url" and "profile" map by position to the
 * server URL and profile in the sign settings.
 */
package de.dalrefen.ecard.client.sign.gui.dialog.config.components;

import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;

/**
 * Settings page of the signing server: its address and the profile, kept in the sign settings.
 */
public class DrarirenServerPanel extends ServerSettingsPanel {

	public DrarirenServerPanel(SignProcess process, LicenceTyp licenceTyp) {
		super(process, licenceTyp, "config.dialog.drariren", "url", "profile");
	}

	@Override
	protected String[] read(SignConfig signConfig) {
		// The order must match the field keys given to the constructor: index 0 is the URL, index
		// 1 the profile. write reads values in the same order.
		return new String[] {signConfig.getDrarirenServerUrl(), signConfig.getDrarirenServerProfile()};
	}

	@Override
	protected void write(SignConfig signConfig, String[] values) {
		signConfig.setDrarirenServerUrl(values[0]);
		signConfig.setDrarirenServerProfile(values[1]);
	}
}
