/*
 * Stand-in for the maker's signature library (csl): the transport for the BNotK remote signing
 * service, which can derive a transport authenticating with a client key of another JCA provider
 * (e.g. a smart card).
 */
package de.drariren.csl.remote.sign.bnotk;

import de.drariren.csl.transport.HttpClient;

import java.security.KeyStore;

/**
 * HTTP transport of the BNotK remote signing.
 */
public interface BNotKHttpFacade extends HttpClient {

	/**
	 * @param jceProviderName provider of the client key, or null for the JVM's default
	 * @param clientKeyStore key store holding the TLS client key and certificate
	 * @return a transport with the same settings that authenticates with that key
	 */
	BNotKHttpFacade deriveBNotK(String jceProviderName, KeyStore clientKeyStore);
}
