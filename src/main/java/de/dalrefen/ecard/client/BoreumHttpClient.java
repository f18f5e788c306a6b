/*
 * Sends GET, POST, PUT and DELETE requests through a pooled Apache HttpClient whose TLS setup,
 * timeouts and proxy come from the TransportFactoryConfiguration given at construction. Each
 * public request method builds its request with per-request timeouts and, when the target host
 * needs it, the proxy. It adds caller and default headers and any cached Authorization header,
 * then hands the request to doRequest. doRequest executes it and, on a 407 or a 401 with a Basic
 * challenge, asks the user for credentials in a dialog and resends until another status comes back
 * or the user cancels. Basic headers are kept in a static map shared by every instance, while
 * entered proxy credentials go to the SignerValidationProcessor singleton and into this instance's
 * proxy fields.
 */
package de.dalrefen.ecard.client;

import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.proxy.NettingsDialog;
import de.drariren.csl.remote.sign.bnotk.BNotKHttpFacade;
import de.drariren.csl.server.ProxyServer;
import de.drariren.csl.transport.ApacheHttpClient;
import de.drariren.csl.transport.ApacheHttpEntityFacade;
import de.drariren.csl.transport.ApacheHttpResponse;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpRequest;
import de.drariren.csl.transport.HttpResponse;
import de.drariren.csl.transport.TransportFactoryConfiguration;
import de.drariren.csl.transport.TrustedCertHostnameVerifier;
import de.drariren.csl.transport.TrustedCertTrustStrategy;
import de.drariren.csl.transport.exception.ConnectionException;
import de.drariren.csl.transport.proxy.ProxyExceptionsResolver;
import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds TLS setup with an optional external JCE provider and keystore, proxy handling and
 * interactive authentication retries on top of the ApacheHttpClient base, whose inherited
 * defaultHeader map is read in addHeaderX.
 */
public class BoreumHttpClient extends ApacheHttpClient implements BNotKHttpFacade {
    
    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    private static final String AUTHORIZATION = "Authorization";
    /**
     * Upper bound for open connections over all routes together; the bound per route comes from
     * config.getMaxConnectionsPerHost().
     */
    private static final int MAX_CONNECTIONS = 16384;
    private static final Logger LOG = LoggerFactory.getLogger(BoreumHttpClient.class);
    
    /**
     * Contains the supported authentication protocols.
     */
    private final List<String> proxyAuthPrefs;
    /**
     * Stays null until prepareProxySettingsX finds a non-empty proxy host; while it is null no
     * request is routed through a proxy.
     */
    private HttpHost proxy;
    /**
     * Null unless a proxy user name was configured or entered. The client keeps the instance
     * present at construction as its default, so each request also puts the current one into its
     * own context to pick up credentials entered later.
     */
    private BasicCredentialsProvider proxyCredsProvider;
    private TransportFactoryConfiguration config;
    /**
     * Decides per target host whether the proxy is bypassed; prepareProxySettingsX hands it the
     * configured exception list.
     */
    private ProxyExceptionsResolver proxyExceptionResolver = new ProxyExceptionsResolver();
    /**
     * Built once in the constructor and used by every request; close releases it together with its
     * connection pool.
     */
    protected CloseableHttpClient httpclient;
    /**
     * Static, so all instances, including those made by deriveBNotK, share the cached Basic
     * headers. Keys are built in addAuthHeader, and values are complete header values such as
     * "Basic YTpi".
     */
    private static HashMap<String, String> authHeaders = new HashMap<String, String>();
    
    /**
     * Default constructor, primary set to configure the HTTP methods.
     * 
     * @param config
     *            configuration properties
     */
    public BoreumHttpClient(TransportFactoryConfiguration config) {
        // With no external provider or keystore, client key material can come only from the
        // configuration's keystore.
        this(config, null, null);
        LOG.trace("");
    }
    
    /**
     * Default constructor, primary set to configure the BNotK HTTP methods.
     * 
     * @param config
     *            configuration properties
     * @param extJceProviderName
     *            external JCE/JSSE provider name or null for using default from Java
     * @param extClientKeyStore
     *            external client keystore with client certificate and instance private key or null
     */
    public BoreumHttpClient(TransportFactoryConfiguration config, String extJceProviderName, KeyStore extClientKeyStore) {
        super(config);
        this.config = config;
        LOG.trace("");
        // Configuration of Proxy Auth Preferences
        proxyAuthPrefs = new ArrayList<>();
        // The order is passed to the proxy as the preference, so Basic is tried before NTLM when
        // the proxy offers both.
        proxyAuthPrefs.add(AuthSchemes.BASIC);
        proxyAuthPrefs.add(AuthSchemes.NTLM);
        // connection configuration for BNotK
        SSLContextBuilder sslContextBuilder = SSLContextBuilder.create();
        // create default hostname verifier
        HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
        // configure trust strategy
        if (!config.getTrustedServerCerts().isEmpty()) {
            // add the trusted certificates
            LOG.debug("trying to add trusted certificate(s)");
            try {
                // A failure here is only logged and construction goes on with the builder's trust
                // settings unchanged.
                sslContextBuilder.loadTrustMaterial(null, new TrustedCertTrustStrategy(config.getTrustedServerCerts()));
            } catch (NoSuchAlgorithmException | KeyStoreException ex) {
                LOG.error("Couldn't add trusted certificates", ex);
            }
            // add the custom trusted certificate hostname verifier
            hostnameVerifier = new TrustedCertHostnameVerifier(config.getTrustedServerCerts());
        }
        // configure client keystore and key material
        if (extClientKeyStore == null) {
            LOG.trace("");
            // Read only when no external keystore is passed; a null password stays null, and
            // without an alias the selector stays null so the library picks the key.
            KeyStore clientKeystore = config.getClientKeystore();
            if (clientKeystore != null) {
                LOG.debug("trying to add keymaterial");
                try {
                    PrivateKeyStrategy keySelector = null;
                    char[] keyPw = null;
                    String clientKeyPassword = config.getClientKeyPassword();
                    if (clientKeyPassword != null) {
                        keyPw = clientKeyPassword.toCharArray();
                    }
                    String clientKeyAlias = config.getClientKeyAlias();
                    if (clientKeyAlias != null) {
                        // Always answers with the configured alias, whatever aliases the key
                        // manager offers.
                        keySelector = (aliases, socket) -> clientKeyAlias;
                    }
                    sslContextBuilder.loadKeyMaterial(clientKeystore, keyPw, keySelector);
                } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException ex) {
                    LOG.error("Couldn't add keymaterial", ex);
                }
            }
        }
        LOG.trace("");
        // create SSL context
        SSLContext sslContext = null;
        try {
            // BNotK SSLContext creation
            if (extJceProviderName != null && !extJceProviderName.isBlank()) {
                sslContextBuilder.setProvider(extJceProviderName);
                // The external keystore is loaded with a null key password.
                sslContextBuilder.loadKeyMaterial(extClientKeyStore, null);
            }
            // Any failure in this block is only logged, and the socket factory below then receives
            // a null context.
            sslContext = sslContextBuilder.build();
        } catch (Exception ex) {
            LOG.error("Couldnt' create SSLContex", ex);
        }
        // Prepare proxy config
        ProxyConfiguration proxyConfiguration = config.getProxyConfiguration();
        if (proxyConfiguration != null) {
            LOG.trace("");
            // Must run before the client is built, because the builder below takes
            // proxyCredsProvider as its default credentials provider.
            prepareProxySettingsX(proxyConfiguration);
        }
        // Create http client
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
        // https connections use the TLS context and hostname verifier chosen above; plain http
        // uses the library's default socket factory.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("https", sslConnectionSocketFactory)
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        connManager.setMaxTotal(MAX_CONNECTIONS);
        // Example: with a per-host limit of 20, one route opens at most 20 pooled connections, and
        // all routes together open at most 16384.
        connManager.setDefaultMaxPerRoute(config.getMaxConnectionsPerHost());
        // Returning null marks no connection with a user state, so pooled connections, including
        // ones authenticated by NTLM or a client certificate, can be leased to any later request.
        UserTokenHandler userTokenHandler = new UserTokenHandler() {

            @Override
            public Object getUserToken(HttpContext context) {
                return null;
            }
        };
        // With retries off, a failed send surfaces at once as an exception; the lax redirect
        // strategy also follows redirects for POST and DELETE, not only for GET and HEAD.
        httpclient = HttpClients.custom()
                .disableAutomaticRetries()
                .setDefaultCredentialsProvider(proxyCredsProvider)
                .setUserTokenHandler(userTokenHandler)
                .setConnectionManager(connManager)
                .setRedirectStrategy(new LaxRedirectStrategy())
                .build();
        LOG.trace("");
    }

    /**
     * Called at construction and again from doRequest after the user enters proxy credentials for
     * a 407. A null or empty host returns early and leaves proxy and credentials as they were.
     */
    private void prepareProxySettingsX(ProxyConfiguration proxyConfiguration) {
        LOG.trace("");
        String proxyHost = proxyConfiguration.getProxyHost();
        if (proxyHost == null || proxyHost.isEmpty()) {
            LOG.trace("proxyHost is null");
            return;
        }
        int proxyPort = proxyConfiguration.getProxyPort();
        LOG.info("csl config proxy {}:{}", proxyHost, proxyPort);
        proxy = new HttpHost(proxyHost, proxyPort);
        LOG.trace("csl proxy user:passwort ?");
        String proxyUser = proxyConfiguration.getUsername();
        String proxyPassword = proxyConfiguration.getPassword();
        if (proxyUser != null && !proxyUser.isEmpty()) {
            LOG.info("csl config proxy username:password used ...");
            proxyCredsProvider = new BasicCredentialsProvider();
            // The same user and password are registered for both Basic and NTLM at the proxy's
            // host and port, so either scheme the proxy asks for finds credentials; NTLM gets no
            // workstation or domain.
            proxyCredsProvider.setCredentials(new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM, AuthSchemes.BASIC),
                    new UsernamePasswordCredentials(proxyUser, proxyPassword));
            proxyCredsProvider.setCredentials(new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM, AuthSchemes.NTLM),
                    new NTCredentials(proxyUser, proxyPassword, null, null));
        } else {
            // An earlier credentials provider is kept here rather than cleared.
            LOG.trace("csl proxyConfiguration ohne user:passw bzw. noch nicht bekannt");
        }
        List<String> proxyExceptions = proxyConfiguration.getProxyExceptions();
        if (proxyExceptions != null && !proxyExceptions.isEmpty()) {
            proxyExceptionResolver.addProxyExceptions(proxyExceptions);
        }
    }

    /**
     * True only when a proxy host is set and the resolver does not exempt the target host; a host
     * in the exception list goes direct even with a proxy configured.
     */
    private boolean useProxyX(URI uri) {
        LOG.trace("");
        return proxy != null && proxyExceptionResolver.isProxyRequired(uri.getHost());
    }

    /**
     * Built fresh for each request, so the timeouts and the proxy choice follow the current
     * fields, including a proxy set after a 407 prompt.
     */
    private RequestConfig getRequestConfigX(URI uri) {
        LOG.trace("");
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                .setConnectionRequestTimeout(config.getConnectionManagerTimeout())
                .setConnectTimeout(config.getConnectionTimeout())
                .setSocketTimeout(config.getSocketTimeout());
        if (useProxyX(uri)) {
            requestConfigBuilder.setProxy(proxy).setProxyPreferredAuthSchemes(proxyAuthPrefs);
        }
        return requestConfigBuilder.build();
    }
    
    /**
     * The cached header added here is checked again in doRequest, which adds it only if it is
     * missing. Any exception, including a cancelled login, is rethrown as a ConnectionException
     * for the URI.
     */
    public HttpResponse delete(URI uri, HttpHeader... headers) throws ConnectionException {
        LOG.trace("");
        HttpDelete httpDelete = new HttpDelete(uri);
        httpDelete.setConfig(getRequestConfigX(uri));
        addHeaderX(httpDelete, headers);
        addAuthHeader(httpDelete, uri);
        HttpClientContext context = HttpClientContext.create();
        if (proxyCredsProvider != null) {
            context.setCredentialsProvider(proxyCredsProvider);
        }
        try {
            return new ApacheHttpResponse(doRequest(httpDelete, context, null, headers));
        } catch (Exception e) {
            throw new ConnectionException(uri, e);
        }
    }
    
    @Override
    public HttpResponse post(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException {
        LOG.trace("");
        // Wraps the raw response from postIt; callers that need the CloseableHttpResponse itself
        // call postIt directly.
        return new ApacheHttpResponse(postIt(uri,entity,headers));
    }

    public CloseableHttpResponse postIt(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException {
        LOG.trace("");
        HttpPost postRequest = new HttpPost(uri);
        postRequest.setConfig(getRequestConfigX(uri));
        ApacheHttpEntityFacade entityFacade = null;
        if (entity != null) {
            // Marked repeatable so the library may resend the body during an authentication
            // handshake, and so doRequest can attach the same facade to a rebuilt request.
            entityFacade = new ApacheHttpEntityFacade(entity) {
                @Override
                public boolean isRepeatable() {
                    return true;
                }
            };
            postRequest.setEntity(entityFacade);
        }
        addHeaderX(postRequest, headers);
        addAuthHeader(postRequest, uri);
        // A fresh context per request keeps authentication state apart between requests and
        // carries the current proxy credentials.
        HttpClientContext context = HttpClientContext.create();
        if (proxyCredsProvider != null) {
            context.setCredentialsProvider(proxyCredsProvider);
        }
        try {
            LOG.trace("");
            return doRequest(postRequest, context, entityFacade, headers);
        } catch (Exception e) {
            throw new ConnectionException(uri, e);
        }
    }

    public HttpResponse put(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException {
        LOG.trace("");
        // Same pattern as post: putIt does the work and this only wraps its raw response.
        return new ApacheHttpResponse(putIt(uri,entity,headers));
    }
    public CloseableHttpResponse putIt(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException {
        LOG.trace("");
        HttpPut putRequest = new HttpPut(uri);
        putRequest.setConfig(getRequestConfigX(uri));
        ApacheHttpEntityFacade entityFacade = null;
        if (entity != null) {
            entityFacade = new ApacheHttpEntityFacade(entity) {
                @Override
                public boolean isRepeatable() {
                    return true;
                }
            };
            putRequest.setEntity(entityFacade);
        }
        addHeaderX(putRequest, headers);
        addAuthHeader(putRequest, uri);
        HttpClientContext context = HttpClientContext.create();
        if (proxyCredsProvider != null) {
            context.setCredentialsProvider(proxyCredsProvider);
        }
        try {
            return doRequest(putRequest, context, entityFacade, headers);
        } catch (Exception e) {
            throw new ConnectionException(uri, e);
        }
    }
    /**
     * Returns the key even when nothing is cached, so doRequest can store a header under it later.
     * The kept header is added once: not again to a request that carries it already, but also
     * beside an Authorization header of the caller's own.
     */
    private String addAuthHeader(HttpRequestBase req, URI uri) {
        LOG.trace("");
        // connects to same instance and same client 
        String[] pathSegments = uri.getPath().split("\\/");
        String uriContextPath = uri.getHost() + ":" + uri.getPort() + "/" + (pathSegments.length > 1 ? pathSegments[1] : "");
        String authHeader = authHeaders.get(uriContextPath);
        // Skipped when the request already carries the same value, which happens when doRequest
        // calls this a second time after a request method already did.
        if (authHeader != null && Arrays.stream(req.getHeaders(AUTHORIZATION)).noneMatch(h -> authHeader.equals(h.getValue()))) {
            req.addHeader(AUTHORIZATION, authHeader);
        }
        return uriContextPath;
    }

    @Override
    public HttpResponse get(URI uri, HttpHeader... headers) throws ConnectionException {
        LOG.trace( "");
        // Wraps the raw response from getIt, as post and put do.
        return new ApacheHttpResponse(getIt(uri,headers));
    }

    public CloseableHttpResponse getIt(URI uri, HttpHeader... headers) throws ConnectionException {
        LOG.trace("");
        HttpGet getRequest = new HttpGet(uri);
        getRequest.setConfig(getRequestConfigX(uri));
        addHeaderX(getRequest, headers);
        addAuthHeader(getRequest, uri);
        HttpClientContext context = HttpClientContext.create();
        if (proxyCredsProvider != null) {
            LOG.trace("proxy user/passw used...");
            context.setCredentialsProvider(proxyCredsProvider);
        }
        try {
            return doRequest(getRequest, context, null, headers);
        } catch (Exception e) {
            throw new ConnectionException(uri, e);
        }
    }

    /**
     * Returns the first response whose status is neither 401 nor 407, or a 401 that carries no
     * Basic challenge; the caller must close it to give the pooled connection back. A cancelled
     * dialog ends it with InvalidCredentialsException.
     */
    public CloseableHttpResponse doRequest(HttpRequestBase request, HttpClientContext context, ApacheHttpEntityFacade entity, HttpHeader... headers) throws IOException, InvalidCredentialsException {
        URI uri = request.getURI();
        LOG.trace("request uri : {}", uri );
        // connects to same instance and same client 
        String uriContextPath = addAuthHeader(request, uri);
        String httpHeaders = toString( request.getAllHeaders() );
        LOG.trace("HttpRequest Headers : \n{}",httpHeaders );
        LOG.trace("httpclient execute ..." );
        CloseableHttpResponse response = httpclient.execute(request, context);
        httpHeaders = toString( response.getAllHeaders() );
        LOG.trace( "HttpResponse Headers : \n{}",httpHeaders );
        LOG.trace("httpclient execute ok");
        LOG.trace("request uri ok : {}", uri );
        int code = response.getStatusLine().getStatusCode();
        LOG.info( "First HTTP return code: {}", code );
        // Loops as long as the server keeps answering with an authentication status, so wrong
        // credentials lead to another prompt rather than an error.
        while (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            LOG.info( "HTTP return code: {}", code );
            LOG.info( "Proxy auth state: {}",context.getProxyAuthState() );
            // Frees the connection held by the rejected response before the next request is sent.
            request.releaseConnection();
            // The url goes to the proxy and requires proxy authentication?
            LOG.info( "Configured proxy: {}", SignerValidationProcessor.getInstance().getProxyConfiguration().getProxyHost());
            if (code == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                LOG.info( "407 Proxy Authentication Required" );
                // The singleton's proxy server is also a ProxyConfiguration, since it is handed to
                // prepareProxySettingsX below.
                ProxyServer proxyServer = SignerValidationProcessor.getInstance().getProxyConfiguration();
                NettingsDialog dialog = new NettingsDialog(proxyServer.getProxyHost(), proxyServer.getProxyPort(), uri.toURL());
                dialog.setVisible(true);
                LOG.trace("");
                int result = dialog.getResult();
                // A result of 0 is taken as confirmation, and any other value as cancel.
                if (result == 0) {
                    proxyServer.setUsername( dialog.getUser() );
                    proxyServer.setPassword( dialog.getPassword() );
                    LOG.info( "user/password used." );
                    // set the proxy server which contains the credentials for next processes
                    SignerValidationProcessor.getInstance().setProxyServer(proxyServer);
                    // Replaces this instance's proxy and credentials, so the rebuilt request and
                    // its new context use them.
                    prepareProxySettingsX( proxyServer );
                    // rebuild the request with the same method, keeping the entity for POST and PUT
                    if (request instanceof HttpGet) {
                        request = new HttpGet(uri);
                    }
                    else if (request instanceof HttpPost) {
                        HttpPost post =new HttpPost(uri);
                        post.setEntity(entity);
                        request = post;
                    }
                    else if (request instanceof HttpPut) {
                        HttpPut put =new HttpPut(uri);
                        put.setEntity(entity);
                        request = put;
                    }
                    else if (request instanceof HttpDelete) {
                        request = new HttpDelete(uri);
                    }
                    request.setConfig(getRequestConfigX(uri));
                    addHeaderX(request, headers);
                    // connects to same instance and same client 
                    if (authHeaders.containsKey(uriContextPath)) {
                        request.addHeader(AUTHORIZATION, authHeaders.get(uriContextPath));
                    }
                    // A new context keeps no authentication state from the rejected attempt and
                    // carries the credentials provider just set.
                    context = HttpClientContext.create();
                    if (proxyCredsProvider != null) {
                        context.setCredentialsProvider(proxyCredsProvider);
                    }
                }
                else {
                    // On cancel, the stored proxy credentials are cleared on the singleton before
                    // the exception ends the request.
                    proxyServer.setUsername(null);
                    proxyServer.setPassword(null);
                    LOG.trace("ValidationProcessor set ProxyServer : {}",proxyServer);
                    // set the proxy server, which contains the credentials for next processes
                    SignerValidationProcessor.getInstance().setProxyServer(proxyServer);
                    throw new InvalidCredentialsException("Authentication cancelled for proxy " + proxyServer.getProxyHost() + ":" + proxyServer.getProxyPort());
                }
            }
            // Den HTTP returncode falls Basic Authentication verlangt wird
            else if (response.containsHeader(WWW_AUTHENTICATE) && response.getHeaders(WWW_AUTHENTICATE)[0].getValue().startsWith("Basic")) {
                LOG.trace("WWW-Authenticate : Basic" );
                NettingsDialog dialog = new NettingsDialog(uri.getHost(), uri.getPort(), uri.toURL(), false);
                dialog.setVisible(true);
                LOG.trace("");
                int result = dialog.getResult();
                // use the returned user/password
                if (result == 0) {
                    // header auth info from 1. HTTP response for sending in next request
                    String method = response.getHeaders(WWW_AUTHENTICATE)[0].getValue().trim();
                    // default encoding if no charset is supplied in HTTP response
                    String encoding = "US-ASCII";
                    // Example: for Basic realm="x", charset="UTF-8", the text after charset= is
                    // "UTF-8" in quotes, which contains UTF-8 and so becomes "UTF-8"; without a
                    // charset parameter, US-ASCII is used.
                    int charsetIndex = method.indexOf("charset=");
                    if (charsetIndex > -1) {
                        encoding = method.substring(charsetIndex + 8);
                        if (encoding.toUpperCase().contains("UTF-8")) {
                            encoding = "UTF-8";
                        }
                    }
                    // Keeps only the scheme word before the first space, for example "Basic".
                    method = method.substring(0, method.indexOf(' '));
                    // Example: user a with password b gives "a:b", which encodes to "YTpi", so the
                    // header is "Basic YTpi".
                    String header = method + " " + Base64.getEncoder().encodeToString((dialog.getUser() + ":" + new String(dialog.getPassword())).getBytes(encoding));
                    // Any Authorization header, whether from the caller or from the cache, is
                    // dropped so only the newly entered value is sent.
                    if (request.containsHeader(AUTHORIZATION)) {
                        request.removeHeaders(AUTHORIZATION);
                    }
                    // Cached under the addAuthHeader key, so later requests to the same host, port
                    // and first path segment send it without asking.
                    authHeaders.put(uriContextPath, header);
                    request.addHeader(AUTHORIZATION, header);
                }
                else {
                    // dialog cancelled
                    authHeaders.remove(uriContextPath);
                    // The entry was dropped above, so later requests to this key send no cached
                    // header until the user logs in again.
                    throw new InvalidCredentialsException("Authentication cancelled for URL " + uri);
                }
                
            }
            else {
                LOG.trace("");
                // A 401 without a Basic challenge is handed back unchanged.
                return response;
            }
            LOG.trace("");
            request = removeInvalidHeaders( request );
            httpHeaders = toString( request.getAllHeaders() );
            LOG.trace("HttpRequest Headers : \n{}",httpHeaders );
            // also close connection in next iteration
            response = httpclient.execute(request, context);
            // The new status decides whether the loop runs again.
            code = response.getStatusLine().getStatusCode(); 
        }
        LOG.trace("");
        return response;
    }

    public void close() throws IOException {
        // Closes the client and its pool; clients made by deriveBNotK have their own and must be
        // closed separately.
        httpclient.close();
    }

    /**
     * Caller headers come first, then every entry of the inherited defaultHeader map, so a name
     * present in both is sent twice. A header is skipped when its value is null or empty or its
     * name is filtered.
     */
    private void addHeaderX(HttpUriRequest request, HttpHeader[] headers) {
        LOG.trace("");
        if (request == null) {
            return;
        }
        // user request header settings
        if (headers != null) {
            LOG.trace("Headers hinzuf\u00fcgen ...");
            for (HttpHeader header : headers) {
                if (!isHeaderInvalid(header)) {
                    request.addHeader(header.getName(), header.getValue());
                }
            }
        }
        // default header settings
        if (defaultHeader == null  || defaultHeader.isEmpty()) {
            return;
        }
        LOG.trace("Default Headers hinzuf\u00fcgen: ...");
        for (Map.Entry<String, String> entry : defaultHeader.entrySet()) {
            if (!isHeaderInvalid(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        LOG.trace("");
    }
   
    public HttpClient getHttpClient() {
        LOG.trace("");
        // Exposes the same pooled client, so requests sent through it share its connections and
        // settings.
        return httpclient;
    }
    
    public BNotKHttpFacade deriveBNotK(String jceProviderName, KeyStore clientKeyStore) {
        LOG.trace("");
        // A new instance built from the same configuration, with its own pool and TLS context;
        // only the static Basic header cache is shared.
        return new BoreumHttpClient(config, jceProviderName, clientKeyStore);
    }

    /**
     * Formats headers for trace logging, one per line. The values of Authorization and
     * Proxy-Authorization, matched case-insensitively, are replaced by ***.
     */
    private String toString( Header[] headers ) {
        StringBuilder builder = new StringBuilder();
        builder.append( "[" );
        for (Header header : headers) {
            builder.append( "\n" );
            // credentials are not written to the log
            if (AUTHORIZATION.equalsIgnoreCase(header.getName()) || "Proxy-Authorization".equalsIgnoreCase(header.getName())) {
                builder.append( header.getName() ).append( ": ***" );
            } else {
                builder.append( header );
            }
        }
        builder.append( "\n]" );
        return builder.toString();   
    }
    private boolean isHeaderInvalid(HttpHeader header) {
        boolean invalidName = isHeaderInvalid(header.getName());
        // A header with a null or empty value is treated like one with a filtered name.
        boolean valueIsEmpty = header.getValue() == null || header.getValue().isEmpty();
        return invalidName || valueIsEmpty;
    }
    private boolean isHeaderInvalid(String headername) {
        boolean existsNot = headername.contains("precheck") || headername.contains("post-check");
        boolean asValue = headername.contains("max-age") || headername.contains("must-revalidate");
        boolean omit = headername.contains("Cache-Control") || headername.contains("Pragma");
        return existsNot || asValue || omit;
    }   

    /**
     * Removes every header carrying a filtered name, all values of that name at once, and returns
     * the same request object.
     */
    private HttpRequestBase removeInvalidHeaders(HttpRequestBase request) {
        Header[] headers = request.getAllHeaders();
        if (headers == null) {
            return request;
        }
        for (Header header : headers) {
            if( isHeaderInvalid(header.getName())) {
                request.removeHeaders( header.getName() );
            }
        }
        return request;
    }
}
