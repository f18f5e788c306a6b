// Stand-in for the maker's certificate library (de.dalrefen.ci): a certificate serial number.
package de.dalrefen.ci.asn1.x509;

import java.math.BigInteger;

public class CertificateSerialNumber {

	private final BigInteger value;

	CertificateSerialNumber(BigInteger value) {
		this.value = value;
	}

	/**
	 * The decimal value.
	 */
	public String getValueAsString() {
		return value.toString();
	}
}
