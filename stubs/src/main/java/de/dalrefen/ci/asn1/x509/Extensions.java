// Stand-in for the maker's certificate library (de.dalrefen.ci): the extensions of a certificate, parsed with BouncyCastle.
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.x509.ext.CertificatePoliciesExtension;
import de.dalrefen.ci.asn1.x509.ext.QCStatementsExtension;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class Extensions {

	private final Map<String, Extension> extensions = new HashMap<>();

	/**
	 * @throws ParseException if an extension of a known kind is malformed
	 */
	Extensions(org.bouncycastle.asn1.x509.Extensions exts) throws ParseException {
		for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
			org.bouncycastle.asn1.x509.Extension ext = exts.getExtension(oid);
			try {
				switch (oid.getId()) {
				case "1.3.6.1.5.5.7.1.3":
					extensions.put(oid.getId(), new QCStatementsExtension(ext));
					break;
				case "2.5.29.32":
					extensions.put(oid.getId(), new CertificatePoliciesExtension(ext));
					break;
				default:
					extensions.put(oid.getId(), new Extension());
					break;
				}
			} catch (RuntimeException e) {
				throw new ParseException("malformed extension " + oid.getId(), e);
			}
		}
	}

	/**
	 * @return the extension with this object identifier, or null
	 */
	public Extension get(String oid) {
		return extensions.get(oid);
	}
}
