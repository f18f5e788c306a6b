package de.dalrefen.ecard.client.model.keyprovider;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.transport.HttpResponse;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.jcebase.XMLOIDJCEAlgorithmMapper;
import de.drariren.csl.uom.res.PrivateKeyResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key of the sign service of the signing server (settings page of the sign process). The key stays
 * on the server: it gives the certificate chain and signs digests; it asks for the user's log-in,
 * which the program's HTTP client asks the user for.
 */
public class SignServiceKey implements KeyProvider, SignServiceInterface {

	private static final Logger LOG = LogManager.getLogger(SignServiceKey.class);

	/** Path of the sign service below the address of the signing server. */
	private static final String SERVICE_PATH = "signservice/";

	private final URI serviceUri;

	private final List<X509Certificate> chain;

	private final String alias;

	private final String entryTextKey;

	private String selectedAlias;

	protected SignServiceKey(URI serviceUri, List<X509Certificate> chain, String entryTextKey) {
		this.serviceUri = serviceUri;
		this.chain = Collections.unmodifiableList(new ArrayList<>(chain));
		this.alias = chain.get(0).getSerialNumber().toString(16);
		this.entryTextKey = entryTextKey;
		this.selectedAlias = alias;
	}

	/**
	 * Fetches the key of the sign service of the signing server at serverUrl. Errors are reported
	 * (connection error, failed log-in); null then.
	 */
	public static SignServiceKey connect(String serverUrl) {
		URI serviceUri = serviceUri(serverUrl, SERVICE_PATH);
		List<X509Certificate> chain = serviceUri == null ? null
				: loadChain(SignerValidationProcessor.getInstance().getNewHttpClient(), serviceUri);
		return chain == null ? null : new SignServiceKey(serviceUri, chain, "keyprovider.signservice.entry");
	}

	/**
	 * @return the address of the service (path resolved against serverUrl), or null after a
	 *         message if no usable address is set
	 */
	protected static URI serviceUri(String serverUrl, String path) {
		if (serverUrl == null || serverUrl.trim().isEmpty()) {
			Document.getInstance().showMessageDialog(Document.getInstance().getFrame(), "remote.nourl");
			return null;
		}
		String base = serverUrl.trim();
		try {
			URI uri = new URI(base.endsWith("/") ? base : base + "/").resolve(path);
			if (uri.getScheme() == null || uri.getHost() == null) {
				throw new URISyntaxException(base, "no server address");
			}
			return uri;
		} catch (URISyntaxException e) {
			LOG.warn("sign service address {}: {}", base, e.getMessage());
			Document.getInstance().reportError(ErrorCode.CONNECTION_ERROR, false, base);
			return null;
		}
	}

	/**
	 * @return the certificate chain of the service's key (signer first), or null after the error
	 *         is reported
	 */
	protected static List<X509Certificate> loadChain(HttpClient httpClient, URI serviceUri) {
		URI uri = serviceUri.resolve("certificates");
		try (HttpClient client = httpClient; HttpResponse response = client.get(uri);
				InputStream in = response.getContent()) {
			checkStatus(uri, response.getStatusCode());
			List<X509Certificate> certificates = new ArrayList<>();
			for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				certificates.add((X509Certificate) certificate);
			}
			if (certificates.isEmpty()) {
				throw new IOException("no certificate from " + uri);
			}
			LOG.info("sign service {}: key of {}", serviceUri, certificates.get(0).getSubjectX500Principal());
			return certificates;
		} catch (IOException | GeneralSecurityException e) {
			reportFailure(uri, e);
			return null;
		}
	}

	private static void checkStatus(URI uri, int statusCode) throws IOException {
		if (statusCode == 401 || statusCode == 403) {
			throw new IOException("HTTP " + statusCode + " from " + uri,
					new InvalidCredentialsException("log-in refused"));
		}
		if (statusCode != 200) {
			throw new IOException("HTTP " + statusCode + " from " + uri);
		}
	}

	/**
	 * Reports a failed log-in (also a cancelled one) as AUTH_SERVICE_ERROR, anything else as
	 * CONNECTION_ERROR.
	 */
	private static void reportFailure(URI uri, Exception e) {
		LOG.error("sign service {}: {}", uri, e.toString());
		ErrorCode errorCode = ErrorCode.CONNECTION_ERROR;
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof InvalidCredentialsException) {
				errorCode = ErrorCode.AUTH_SERVICE_ERROR;
			}
		}
		Document.getInstance().reportError(errorCode, false, uri);
	}

	/**
	 * @return a new HTTP client for the service
	 */
	protected HttpClient newHttpClient() {
		return SignerValidationProcessor.getInstance().getNewHttpClient();
	}

	@Override
	public List<String> getAliases() {
		return Collections.singletonList(alias);
	}

	@Override
	public String getSelectedAlias() {
		return selectedAlias;
	}

	@Override
	public void setSelectedAlias(String alias) {
		if (alias == null || this.alias.equals(alias)) {
			selectedAlias = alias;
		}
	}

	@Override
	public String getDefaultAlias() {
		return alias;
	}

	@Override
	public X509Certificate getCertificate(String alias) {
		return this.alias.equals(alias) ? chain.get(0) : null;
	}

	@Override
	public X509Certificate getCertificate() {
		return chain.get(0);
	}

	/**
	 * @return null: the key stays on the service
	 */
	@Override
	public PrivateKey getKey() {
		return null;
	}

	@Override
	public PrivateKeyResource getPrivateKeyResourceImpl() {
		return new RemoteKeyResource();
	}

	/**
	 * @return the XML Signature URI of SHA-256 with the key's algorithm (RSA or ECDSA)
	 */
	@Override
	public String getSignatureAlgorithm() {
		return XMLOIDJCEAlgorithmMapper.getMapper().mapJCEAlgorithmXML(isEC() ? "SHA256withECDSA" : "SHA256withRSA");
	}

	private boolean isEC() {
		return "EC".equals(chain.get(0).getPublicKey().getAlgorithm());
	}

	@Override
	public String toString() {
		return MessageFormat.format(Messages.getString(entryTextKey), getDisplayName(alias),
				serviceUri.getHost() + ":" + serviceUri.getPort());
	}

	/**
	 * The service's key as the signature library takes it: signatures are made by the service.
	 */
	private final class RemoteKeyResource extends PrivateKeyResource {

		RemoteKeyResource() {
			super(chain);
		}

		/**
		 * Sends the digest of data to the service and returns its signature. A failure is reported
		 * (connection error, failed log-in) and thrown.
		 */
		@Override
		public byte[] sign(String jcaAlgorithm, byte[] data) throws CoreException {
			XMLOIDJCEAlgorithmMapper mapper = XMLOIDJCEAlgorithmMapper.getMapper();
			String digestAlgorithm;
			try {
				digestAlgorithm = mapper.mapXMLDigestAlgorithmJCE(
						mapper.getDigestAlgorithmXML(mapper.mapJCEAlgorithmXML(jcaAlgorithm)));
			} catch (IllegalArgumentException e) {
				throw new CoreException("signature algorithm not supported by the sign service: " + jcaAlgorithm, e);
			}
			if (!jcaAlgorithm.endsWith(isEC() ? "withECDSA" : "withRSA")) {
				throw new CoreException("the key of the sign service does not sign " + jcaAlgorithm);
			}
			URI uri = serviceUri.resolve("sign?digest=" + digestAlgorithm);
			try (HttpClient client = newHttpClient()) {
				byte[] digest = MessageDigest.getInstance(digestAlgorithm).digest(data);
				try (HttpResponse response = client.post(uri,
						new de.drariren.csl.transport.HttpRequest(digest, "application/octet-stream"));
						InputStream in = response.getContent()) {
					checkStatus(uri, response.getStatusCode());
					byte[] signature = in.readAllBytes();
					LOG.info("signed by the sign service {} ({})", serviceUri, jcaAlgorithm);
					return signature;
				}
			} catch (IOException | GeneralSecurityException e) {
				reportFailure(uri, e);
				throw new CoreException("remote signature failed: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Apache HTTP client over the program's transport, for the Keycloak sign-in. The sign-in
	 * stand-in contacts no Keycloak server, so no request is sent through it.
	 */
	public static class KeycloakHttpClient extends CloseableHttpClient {

		private final HttpClient httpClient;

		public KeycloakHttpClient(HttpClient httpClient) {
			this.httpClient = httpClient;
		}

		@Override
		protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
				throws ClientProtocolException {
			throw new ClientProtocolException("no Keycloak server is contacted: " + request.getRequestLine());
		}

		@Override
		@Deprecated
		public HttpParams getParams() {
			return new BasicHttpParams();
		}

		@Override
		@Deprecated
		public ClientConnectionManager getConnectionManager() {
			throw new UnsupportedOperationException("the transport manages its connections");
		}

		@Override
		public void close() throws IOException {
			httpClient.close();
		}
	}
}
