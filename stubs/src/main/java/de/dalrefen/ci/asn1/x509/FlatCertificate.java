// Stand-in for the maker's certificate library (de.dalrefen.ci): a public-key or attribute certificate as shown to the user.
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.Flattable;
import de.dalrefen.ci.asn1.ParseException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

public interface FlatCertificate extends Flattable {

	/** The subject's common name, or null. */
	String getSubjectCommonName();

	Name getIssuer();

	/** Null when the end of validity cannot be read. */
	Date getNotAfter();

	/** True when the certificate carries a Common PKI restriction (1.3.36.8.3.8). */
	boolean hasCommonPKIrestrictions();

	/** Null when the certificate has no extensions. */
	Extensions getExtensions();

	/** The DER encoding. */
	byte[] getEncoded();

	class Factory {

		private Factory() {
		}

		public static FlatCertificate forX509(X509Certificate cert) throws CertificateEncodingException, ParseException {
			return Certificate.forX509(cert);
		}
	}
}
