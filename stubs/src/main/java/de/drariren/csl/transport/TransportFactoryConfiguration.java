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
	private List<X509Certificate> trustedServerCerts = new ArrayList<>();
	/** Key store with the TLS client key, or null. */
	private KeyStore clientKeystore;
	private String clientKeyPassword;
	/** Alias of the TLS client key, or null to let the handshake choose. */
	private String clientKeyAlias;
	/** Proxy, or null for direct connections. */
	private ProxyConfiguration proxyConfiguration;
	private int maxConnectionsPerHost = 20;
	private int connectionManagerTimeout = 30000;
	private int connectionTimeout = 30000;
	private int socketTimeout = 60000;

	public List<X509Certificate> getTrustedServerCerts() {
		return trustedServerCerts;
	}

	public void setTrustedServerCerts(List<X509Certificate> trustedServerCerts) {
		this.trustedServerCerts = trustedServerCerts;
	}

	public KeyStore getClientKeystore() {
		return clientKeystore;
	}

	public void setClientKeystore(KeyStore clientKeystore) {
		this.clientKeystore = clientKeystore;
	}

	public String getClientKeyPassword() {
		return clientKeyPassword;
	}

	public void setClientKeyPassword(String clientKeyPassword) {
		this.clientKeyPassword = clientKeyPassword;
	}

	public String getClientKeyAlias() {
		return clientKeyAlias;
	}

	public void setClientKeyAlias(String clientKeyAlias) {
		this.clientKeyAlias = clientKeyAlias;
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

	public void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
		this.maxConnectionsPerHost = maxConnectionsPerHost;
	}

	public int getConnectionManagerTimeout() {
		return connectionManagerTimeout;
	}

	public void setConnectionManagerTimeout(int connectionManagerTimeout) {
		this.connectionManagerTimeout = connectionManagerTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
}
