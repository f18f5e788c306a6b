/*
 * Stand-in for the maker's signature library (csl): accepts a pinned server certificate whatever
 * the host name; other servers get the usual host name check.
 */
package de.drariren.csl.transport;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Host name verifier over pinned certificates.
 */
public class TrustedCertHostnameVerifier implements HostnameVerifier {

	private final List<X509Certificate> trustedCertificates;
	private final HostnameVerifier defaultVerifier = new DefaultHostnameVerifier();

	public TrustedCertHostnameVerifier(Collection<X509Certificate> trustedCertificates) {
		this.trustedCertificates = new ArrayList<>(trustedCertificates);
	}

	@Override
	public boolean verify(String host, SSLSession session) {
		try {
			Certificate[] peer = session.getPeerCertificates();
			if (peer.length > 0 && trustedCertificates.contains(peer[0])) {
				return true;
			}
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
		return defaultVerifier.verify(host, session);
	}
}
