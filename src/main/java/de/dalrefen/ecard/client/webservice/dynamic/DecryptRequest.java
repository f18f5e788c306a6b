package de.dalrefen.ecard.client.webservice.dynamic;

import de.dalrefen.ecard.client.model.BooleanTriState;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A request to decrypt the given files, with a password or a key, optionally extracting a zip
 * archive afterwards.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DecryptRequest extends ProcessRequest {

	/**
	 * How the files were encrypted.
	 */
	public enum DecryptionType {
		password,
		certificate
	}

	private String serialnumber;
	private BooleanTriState extractZipArchiv = BooleanTriState.useDefault;
	private DecryptionType decryptionType;

	public String getSerialnumber() {
		return serialnumber;
	}

	public BooleanTriState getExtractZipArchiv() {
		return extractZipArchiv;
	}

	public void setExtractZipArchiv(BooleanTriState extractZipArchiv) {
		this.extractZipArchiv = extractZipArchiv;
	}

	public DecryptionType getDecryptionType() {
		return decryptionType;
	}
}
