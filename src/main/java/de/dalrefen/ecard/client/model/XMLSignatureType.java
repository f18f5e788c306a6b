package de.dalrefen.ecard.client.model;

/**
 * How XML files are signed: inside the XML document or as a separate CMS signature.
 */
public enum XMLSignatureType {
	useDefault,
	xmlInline,
	xmlDetached
}
