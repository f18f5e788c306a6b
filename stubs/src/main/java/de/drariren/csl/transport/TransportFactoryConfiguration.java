/*
 * Stand-in for the maker's signature library (csl): settings of the library's HTTP transport
 * (pinned server certificates, client key, proxy, pool size and timeouts).
 */
package de.drariren.csl.transport;

import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Transport settings; timeouts in milliseconds.
 */
public class TransportFactoryConfiguration {

	/** Server certificates trusted in addition to the JVM's trust store; empty for none. */
	private final List<X509Certificate> trustedServerCerts = new ArrayList<>();
	/** Key store with the TLS client key, or null. */
	private KeyStore clientKeystore;
	private String clientKeyPassword;
	/** Alias of the TLS client key, or null to let the handshake choose. */
	private String clientKeyAlias;
	/** Proxy, or null for direct connections. */
	private ProxyConfiguration proxyConfiguration;
	private final int maxConnectionsPerHost = 20;
	private final int connectionManagerTimeout = 30000;
	private final int connectionTimeout = 30000;
	private final int socketTimeout = 60000;

	public List<X509Certificate> getTrustedServerCerts() {
		return trustedServerCerts;
	}

	public KeyStore getClientKeystore() {
		return clientKeystore;
	}

	public String getClientKeyPassword() {
		return clientKeyPassword;
	}

	public String getClientKeyAlias() {
		return clientKeyAlias;
	}

	public ProxyConfiguration getProxyConfiguration() {
		return proxyConfiguration;
	}

	public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
		this.proxyConfiguration = proxyConfiguration;
	}

	public int getMaxConnectionsPerHost() {
		return maxConnectionsPerHost;
	}

	public int getConnectionManagerTimeout() {
		return connectionManagerTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}
}
