package de.dalrefen.ecard.client.webservice.dynamic;

import de.dalrefen.ecard.client.model.BooleanTriState;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A request to encrypt the given files, with a password or for certificates, optionally zipped
 * into one archive first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EncryptRequest extends ProcessRequest {

	/**
	 * How the files are encrypted.
	 */
	public enum EncryptionType {
		password,
		certificate
	}

	private String serialnumber;
	private BooleanTriState createZipArchivBeforeEncrypt = BooleanTriState.useDefault;
	private EncryptionType encryptionType;

	public String getSerialnumber() {
		return serialnumber;
	}

	public BooleanTriState getCreateZipArchivBeforeEncrypt() {
		return createZipArchivBeforeEncrypt;
	}

	public void setCreateZipArchivBeforeEncrypt(BooleanTriState createZipArchivBeforeEncrypt) {
		this.createZipArchivBeforeEncrypt = createZipArchivBeforeEncrypt;
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}
}
