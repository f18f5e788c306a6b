// Stand-in for the maker's certificate library (de.dalrefen.ci): an X.509 time (UTCTime or GeneralizedTime).
package de.dalrefen.ci.asn1.x509;

import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;

public class Time {

	private final ASN1Primitive time;

	Time(ASN1Primitive time) {
		this.time = time;
	}

	/**
	 * The time as written in the certificate, e.g. "261217091644Z".
	 */
	public String getValueAsString() {
		return time.toString();
	}

	/** Null when the time cannot be read. */
	Date getDate() {
		try {
			if (time instanceof ASN1UTCTime) {
				return ((ASN1UTCTime) time).getAdjustedDate();
			}
			return ((ASN1GeneralizedTime) time).getDate();
		} catch (java.text.ParseException | RuntimeException e) {
			return null;
		}
	}
}
