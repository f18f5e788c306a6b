/*
 * Stand-in for the maker's signature library (csl): trusts servers that present one of the
 * configured (pinned) certificates; any other server is left to the JVM's trust store.
 */
package de.drariren.csl.transport;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.ssl.TrustStrategy;

/**
 * Trust strategy over pinned certificates.
 */
public class TrustedCertTrustStrategy implements TrustStrategy {

	private final List<X509Certificate> trustedCertificates;

	public TrustedCertTrustStrategy(Collection<X509Certificate> trustedCertificates) {
		this.trustedCertificates = new ArrayList<>(trustedCertificates);
	}

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) {
		if (chain == null) {
			return false;
		}
		for (X509Certificate certificate : chain) {
			if (trustedCertificates.contains(certificate)) {
				return true;
			}
		}
		return false;
	}
}
