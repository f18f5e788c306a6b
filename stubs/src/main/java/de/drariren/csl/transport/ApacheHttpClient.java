/*
 * Stand-in for the maker's signature library (csl): the library's HTTP transport over Apache
 * HttpClient 4.5 (pinned server certificates, TLS client key, proxy with exceptions and
 * credentials, pooled connections, timeouts).
 */
package de.drariren.csl.transport;

import de.drariren.csl.transport.exception.ConnectionException;
import de.drariren.csl.transport.proxy.ProxyExceptionsResolver;
import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HTTP client of the library. The Apache client is built on the first request.
 */
public class ApacheHttpClient implements HttpClient {

	/** Headers sent with every request. */
	protected Map<String, String> defaultHeader = new LinkedHashMap<>();

	private final TransportFactoryConfiguration configuration;
	private final ProxyExceptionsResolver proxyExceptions = new ProxyExceptionsResolver();
	private HttpHost proxy;
	private CloseableHttpClient httpClient;

	public ApacheHttpClient(TransportFactoryConfiguration configuration) {
		this.configuration = configuration;
		ProxyConfiguration proxyConfiguration = configuration.getProxyConfiguration();
		if (proxyConfiguration != null && proxyConfiguration.getProxyHost() != null
				&& !proxyConfiguration.getProxyHost().isEmpty()) {
			proxy = new HttpHost(proxyConfiguration.getProxyHost(), proxyConfiguration.getProxyPort());
			if (proxyConfiguration.getProxyExceptions() != null) {
				proxyExceptions.addProxyExceptions(proxyConfiguration.getProxyExceptions());
			}
		}
	}

	private synchronized CloseableHttpClient client() throws GeneralSecurityException {
		if (httpClient == null) {
			httpClient = build();
		}
		return httpClient;
	}

	private CloseableHttpClient build() throws GeneralSecurityException {
		SSLContextBuilder sslContextBuilder = SSLContextBuilder.create();
		HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
		if (configuration.getTrustedServerCerts() != null && !configuration.getTrustedServerCerts().isEmpty()) {
			sslContextBuilder.loadTrustMaterial(null, new TrustedCertTrustStrategy(configuration.getTrustedServerCerts()));
			hostnameVerifier = new TrustedCertHostnameVerifier(configuration.getTrustedServerCerts());
		}
		KeyStore clientKeystore = configuration.getClientKeystore();
		if (clientKeystore != null) {
			String password = configuration.getClientKeyPassword();
			String alias = configuration.getClientKeyAlias();
			sslContextBuilder.loadKeyMaterial(clientKeystore, password == null ? null : password.toCharArray(),
					alias == null ? null : (aliases, socket) -> alias);
		}
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("https", new SSLConnectionSocketFactory(sslContextBuilder.build(), hostnameVerifier))
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
		connectionManager.setDefaultMaxPerRoute(configuration.getMaxConnectionsPerHost());
		connectionManager.setMaxTotal(Math.max(configuration.getMaxConnectionsPerHost(), 1) * 10);

		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		ProxyConfiguration proxyConfiguration = configuration.getProxyConfiguration();
		if (proxy != null && proxyConfiguration.getUsername() != null && !proxyConfiguration.getUsername().isEmpty()) {
			credentialsProvider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()),
					new UsernamePasswordCredentials(proxyConfiguration.getUsername(), proxyConfiguration.getPassword()));
		}
		return HttpClients.custom()
				.setConnectionManager(connectionManager)
				.setDefaultCredentialsProvider(credentialsProvider)
				.build();
	}

	private RequestConfig requestConfig(URI uri) {
		RequestConfig.Builder builder = RequestConfig.custom()
				.setConnectionRequestTimeout(configuration.getConnectionManagerTimeout())
				.setConnectTimeout(configuration.getConnectionTimeout())
				.setSocketTimeout(configuration.getSocketTimeout());
		if (proxy != null && proxyExceptions.isProxyRequired(uri.getHost())) {
			builder.setProxy(proxy);
		}
		return builder.build();
	}

	private HttpResponse execute(HttpRequestBase request, HttpHeader[] headers) throws ConnectionException {
		URI uri = request.getURI();
		request.setConfig(requestConfig(uri));
		for (Map.Entry<String, String> entry : defaultHeader.entrySet()) {
			request.addHeader(entry.getKey(), entry.getValue());
		}
		if (headers != null) {
			for (HttpHeader header : headers) {
				request.addHeader(header.getName(), header.getValue());
			}
		}
		try {
			return new ApacheHttpResponse(client().execute(request));
		} catch (IOException | GeneralSecurityException e) {
			throw new ConnectionException(uri, e);
		}
	}

	private static <R extends HttpEntityEnclosingRequestBase> R withEntity(R request, HttpRequest entity) {
		if (entity != null) {
			request.setEntity(new ApacheHttpEntityFacade(entity));
		}
		return request;
	}

	@Override
	public void addDefaultHeader(String name, String value) {
		defaultHeader.put(name, value);
	}

	@Override
	public HttpResponse get(URI uri, HttpHeader... headers) throws ConnectionException {
		return execute(new HttpGet(uri), headers);
	}

	@Override
	public <T> T get(URI uri, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException {
		try (HttpResponse response = get(uri, headers)) {
			return handler.handleResponse(response);
		}
	}

	@Override
	public HttpResponse post(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException {
		return execute(withEntity(new HttpPost(uri), entity), headers);
	}

	@Override
	public <T> T post(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers)
			throws IOException {
		try (HttpResponse response = post(uri, entity, headers)) {
			return handler.handleResponse(response);
		}
	}

	@Override
	public HttpResponse put(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException {
		return execute(withEntity(new HttpPut(uri), entity), headers);
	}

	@Override
	public <T> T put(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers)
			throws IOException {
		try (HttpResponse response = put(uri, entity, headers)) {
			return handler.handleResponse(response);
		}
	}

	@Override
	public HttpResponse delete(URI uri, HttpHeader... headers) throws ConnectionException {
		return execute(new HttpDelete(uri), headers);
	}

	@Override
	public ResponseData sendGETRequest(String url) throws IOException {
		return sendGETRequest(url, null);
	}

	@Override
	public ResponseData sendGETRequest(String url, Map<String, String> headerMap) throws IOException {
		return get(toURI(url), this::read, toHeaders(headerMap));
	}

	@Override
	public ResponseData sendPOSTRequest(String url) throws IOException {
		return sendPOSTRequest(url, (Map<String, String>) null);
	}

	@Override
	public ResponseData sendPOSTRequest(String url, byte[] request) throws IOException {
		return post(toURI(url), new HttpRequest(request, "application/octet-stream"), this::read);
	}

	@Override
	public ResponseData sendPOSTRequest(String url, Map<String, String> headerMap) throws IOException {
		return post(toURI(url), null, this::read, toHeaders(headerMap));
	}

	private ResponseData read(HttpResponse response) throws IOException {
		Map<String, String> header = new HashMap<>();
		if (response instanceof ApacheHttpResponse) {
			for (Header h : ((ApacheHttpResponse) response).getAllHeaders()) {
				header.put(h.getName(), h.getValue());
			}
		}
		try (InputStream in = response.getContent()) {
			return new ResponseData(in.readAllBytes(), header, response.getStatusCode());
		}
	}

	private static URI toURI(String url) throws IOException {
		try {
			return new URI(url);
		} catch (URISyntaxException e) {
			throw new IOException("invalid URL " + url, e);
		}
	}

	private static HttpHeader[] toHeaders(Map<String, String> headerMap) {
		if (headerMap == null) {
			return new HttpHeader[0];
		}
		return headerMap.entrySet().stream().map(e -> new HttpHeader(e.getKey(), e.getValue()))
				.toArray(HttpHeader[]::new);
	}

	@Override
	public synchronized void close() throws IOException {
		if (httpClient != null) {
			httpClient.close();
			httpClient = null;
		}
	}
}
