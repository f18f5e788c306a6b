package de.dalrefen.ecard.client.model.keyprovider;

import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.transport.HttpClient;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Key of the BNotK signing server (settings page of the sign process). It is used as the key of
 * the sign service, over the BNotK transport of the program's HTTP client.
 */
public class BNotKKey extends SignServiceKey {

	private BNotKKey(URI serviceUri, List<X509Certificate> chain) {
		super(serviceUri, chain, "keyprovider.bnotk.entry");
	}

	/**
	 * Fetches the key of the BNotK signing server at serverUrl. Errors are reported (connection
	 * error, failed log-in); null then.
	 */
	public static BNotKKey connect(String serverUrl) {
		URI serviceUri = serviceUri(serverUrl, "");
		List<X509Certificate> chain = serviceUri == null ? null : loadChain(newBNotKHttpClient(), serviceUri);
		return chain == null ? null : new BNotKKey(serviceUri, chain);
	}

	@Override
	protected HttpClient newHttpClient() {
		return newBNotKHttpClient();
	}

	/**
	 * The BNotK transport; with no client key store given it authenticates by the user's log-in
	 * alone.
	 */
	private static HttpClient newBNotKHttpClient() {
		return SignerValidationProcessor.getInstance().getNewHttpClient().deriveBNotK(null, null);
	}
}
