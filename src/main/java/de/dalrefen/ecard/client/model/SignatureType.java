package de.dalrefen.ecard.client.model;

/**
 * CMS signature form: a separate .p7s file or a container holding the content.
 */
public enum SignatureType {
	useDefault,
	detachedPKCS7,
	envelopedPKCS7
}
