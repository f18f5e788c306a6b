/*
 * Stand-in for the maker's signature library (csl): the signing-time property (CAdES
 * signing-time, XAdES SigningTime, the /M entry of a PDF signature).
 */
package de.drariren.csl.uom.sign.props;

import java.util.Date;

/**
 * The claimed signing time, taken when the property is created.
 */
public class SigningTime implements SignatureProperty {

	private final Date time;

	public SigningTime() {
		this.time = new Date();
	}

	public Date getTime() {
		return new Date(time.getTime());
	}
}
