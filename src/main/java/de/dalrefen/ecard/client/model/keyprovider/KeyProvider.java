package de.dalrefen.ecard.client.model.keyprovider;

import de.drariren.csl.uom.res.PrivateKeyResource;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.LogManager;

/**
 * A source of keys and certificates (software key store, smart card, signing service). One of
 * its aliases is selected for use.
 */
public interface KeyProvider {

	List<String> getAliases();

	String getSelectedAlias();

	void setSelectedAlias(String alias);

	/**
	 * @return the alias used when none is selected
	 */
	String getDefaultAlias();

	X509Certificate getCertificate(String alias);

	/**
	 * @return the certificate of the selected alias
	 */
	X509Certificate getCertificate();

	/**
	 * @return a readable name of the alias: the common name of the certificate's subject (else its
	 *         whole name, else the alias)
	 */
	default String getDisplayName(String alias) {
		X509Certificate certificate = getCertificate(alias);
		if (certificate == null) {
			return alias;
		}
		String subject = certificate.getSubjectX500Principal().getName();
		try {
			for (Rdn rdn : new LdapName(subject).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			LogManager.getLogger(getClass()).debug("subject {}: {}", subject, e.getMessage());
		}
		return subject;
	}

	/**
	 * @return the private key of the selected alias
	 */
	PrivateKey getKey();

	/**
	 * @return the private key of the selected alias as the signature library takes it
	 */
	PrivateKeyResource getPrivateKeyResourceImpl();

	/**
	 * @return the JCA name of the signature algorithm for the selected key, e.g. SHA256withRSA
	 */
	String getSignatureAlgorithm();
}
