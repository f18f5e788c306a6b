/*
 * Describes one certificate validation server (name, version, URI, certificates) and serves as its
 * own service entry, reachability probe and HTTP client. checkNow opens a connection to the URI,
 * counts HTTP 200 or 405 as reachable, and passes the outcome to setOnline. setOnline stores the
 * flag and notifies every registered ConnectionListener. sendPOSTRequest sends a request body with
 * the fixed default headers plus the headers given for each call, and returns the response body
 * only for status 200.
 */
package de.drariren.gcf.csl.validate;

import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ci.asn1.x509.JX509Certificate;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpRequest;
import de.drariren.csl.transport.HttpResponse;
import de.drariren.csl.transport.HttpResponseHandler;
import de.drariren.csl.transport.ResponseData;
import de.drariren.csl.transport.exception.ConnectionException;
import de.drariren.gcf.observableserver.ConnectionListener;
import de.drariren.gcf.observableserver.ObservableServer;
import de.drariren.gcf.observableserver.ServerType;
import de.drariren.gcf.observableserver.ServiceData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.event.EventListenerList;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

/**
 * represents a certificate(validation) server
 */
@Slf4j
public class CertificateValidationServer implements ServiceData, ObservableServer, HttpClient
{

  /**
   * Holds the ConnectionListener registrations; setOnline reads a snapshot array from it, so
   * listeners added during notification are not called in that same round.
   */
  private final EventListenerList ell;

  @Getter
  @Setter
  private String name;

  /**
   * Changed only through setOnline, and false until the first check or explicit call.
   */
  private boolean online;

  private final String version;

  private URI uri;

  @Getter
  private final List<X509Certificate> certificates;

  /**
   * Filled once in the constructor with Content-Type text/xml and Accept-Charset UTF-8, plus
   * User-Agent only when a user agent is supplied.
   */
  private final Map<String, String> header;

  public CertificateValidationServer(String name, String version, URI uri, List<X509Certificate> certificates)
  {
    // Passes a null user agent, so requests from this instance carry no User-Agent header.
    this(name, version, uri, certificates, null);
  }

  public CertificateValidationServer(String name, String version, URI uri,
                                     List<X509Certificate> certificates, String userAgent)
  {
    this.name = name;
    this.version = version;
    this.uri = uri;
    this.certificates = certificates;
    ell = new EventListenerList();
    header = new HashMap<>();
    if (userAgent != null)
    {
      header.put("User-Agent", userAgent);
    }
    header.put("Content-Type", "text/xml");
    header.put("Accept-Charset", StandardCharsets.UTF_8.name());
  }

  public String getXkmsVersion()
  {
    return version;
  }

  /**
   * @return a list with certificates as {@link FlatCertificate} objects
   */
  public List<FlatCertificate> getFlatCertificate()
  {
    // no certificate -> not configured
    if (certificates.isEmpty())
    {
      log.info("No CSL certificate");
      return new ArrayList<>();
    }
    List<FlatCertificate> result = new ArrayList<>();
    // A certificate that fails to convert is logged and left out, so the result can be shorter
    // than the certificates list.
    for (X509Certificate c : certificates)
    {
      try
      {
        FlatCertificate flatCertificate = FlatCertificate.Factory.forX509(c);
        result.add(flatCertificate);
      }
      catch (ParseException | CertificateEncodingException e)
      {
        log.error("Could not load certificate");
      }
    }
    return result;
  }

  @Override
  public void addConnectionListener(ConnectionListener listener)
  {
    ell.add(ConnectionListener.class, listener);
  }

  @Override
  public boolean checkNow()
  {
    if (getServices().isEmpty())
    {
      return false;
    }
    try
    {
      // Reachability test... the server responds with 405 Method not allowed
      URLConnection httpConn = uri.toURL().openConnection();

      // The 500 default remains for connections that are not HTTP or HTTPS, so such a URI, a file:
      // URI for example, is reported as offline.
      int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
      if (httpConn instanceof HttpsURLConnection httpsURLConnection)
      {
        responseCode = httpsURLConnection.getResponseCode();
      }
      else if (httpConn instanceof HttpURLConnection httpURLConnection)
      {
        responseCode = httpURLConnection.getResponseCode();
      }
      log.info("responseCode: {} for {}", responseCode, uri);
      // Listeners get a null cause for both outcomes; for example 405 sets online to true and 404
      // sets it to false.
      setOnline(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_METHOD, null);
      return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_METHOD;
    }
    catch (Exception e)
    {
      // Any failure, such as an unreachable host or a URI that cannot become a URL, marks the
      // server offline and hands the exception to the listeners as the cause.
      setOnline(false, e);
      log.error("", e);
      return false;
    }
  }

  @Override
  public ServerType getServerType()
  {
    return ServerType.VERISERVER;
  }

  @Override
  public List<? extends ServiceData> getServices()
  {
    return List.of(this);
  }

  @Override
  public boolean isOnline()
  {
    return online;
  }

  @Override
  public void removeConnectionListener(ConnectionListener listener)
  {
    ell.remove(ConnectionListener.class, listener);
  }

  @Override
  public void setOnline(boolean online, Throwable cause)
  {
    // Listeners are notified on every call, even when the state did not change.
    this.online = online;
    ConnectionListener[] listeners = ell.getListeners(ConnectionListener.class);
    for (ConnectionListener listener : listeners)
    {
      listener.connectionStateChanged(this, cause);
    }
  }

  public void setCertificate(JX509Certificate certificate)
  {
    // The added certificate goes to the end of the list, so getCertificate keeps returning the
    // first one.
    certificates.add(certificate);
  }

  public JX509Certificate getCertificate()
  {
    // Returns null for an empty list; otherwise only the first certificate is wrapped.
    if (certificates.isEmpty())
    {
      return null;
    }
    X509Certificate cert = certificates.get(0);
    return JX509Certificate.forX509(cert);
  }

  /**
   * @param uri the uri to set
   */
  public void setURI(URI uri)
  {
    this.uri = uri;
  }

  /**
   * @return the uri
   */
  @Override
  public URI getURI()
  {
    return uri;
  }

  /**
   * Sends a HTTP-POST request with the default headers of this server and the given headers, which
   * take precedence, and returns the response body.
   * 
   * @param url the URL to send the HTTP-POST to.
   * @param mapHeader the HTTP header.
   * @param request the HTTP body.
   * @return Response data including statusCode and HTTP body.
   */
  public ResponseData sendPOSTRequest(String url, Map<String,String> mapHeader, byte[] request) throws IOException
  {
    log.info("{}", url);
    URLConnection con;
    try
    {
      con = new URI(url).toURL().openConnection();
    }
    catch (URISyntaxException e)
    {
      // The URISyntaxException is converted so that callers only have to handle IOException.
      throw new MalformedURLException(e.toString());
    }
    // Default headers go first and per-call headers second, because setRequestProperty replaces an
    // earlier value for the same key.
    header.keySet().forEach(key -> con.setRequestProperty(key, header.get(key)));
    mapHeader.forEach(con::setRequestProperty);
    con.setUseCaches(false);

    // send HTTP POST
    con.setDoOutput(true);
    // The cast requires an HTTP or HTTPS URL; any other scheme raises ClassCastException here.
    HttpURLConnection connection = (HttpURLConnection)con;
    connection.setRequestMethod("POST");
    final OutputStream os = con.getOutputStream();
    os.write(request);
    os.flush();
    // The body is complete once the stream is closed; getResponseCode then finishes the exchange
    // and reads the status.
    os.close();

    int responseCode = connection.getResponseCode();
    log.info("POST Response Code {} ", responseCode);
    // Only status 200 yields a body; any other code, 500 for example, comes back with a null body
    // and the error stream is not read.
    if (responseCode == HttpsURLConnection.HTTP_OK)
    {
      return new ResponseData(IOUtils.toByteArray(con.getInputStream()), null, responseCode);
    }
    else
    {
      return new ResponseData(null, null, responseCode);
    }
  }

  @Override
  public void addDefaultHeader(String name, String value)
  {
    // empty
  }

  @Override
  public void close() throws IOException
  {
    // empty
  }

  @Override
  public HttpResponse delete(URI uri, HttpHeader... headers)
    throws ConnectionException
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public <T> T post(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers)
    throws IOException
  {
    log.info("");
    // The response is closed as soon as the handler returns, so the handler has to consume it
    // within handleResponse.
    try (HttpResponse response = post(uri, entity, headers);)
    {
      return handler.handleResponse(response);
    }
  }

  @Override
  public HttpResponse post(URI uri, HttpRequest requestBody, HttpHeader... headers)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public <T> T put(URI uri, HttpRequest entity, HttpResponseHandler<T> handler, HttpHeader... headers)
    throws IOException
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public HttpResponse put(URI uri, HttpRequest entity, HttpHeader... headers) throws ConnectionException
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public <T> T get(URI uri, HttpResponseHandler<T> handler, HttpHeader... headers) throws IOException
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public HttpResponse get(URI uri, HttpHeader... headers)
    throws ConnectionException
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public ResponseData sendGETRequest(String url)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public ResponseData sendPOSTRequest(String url)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public ResponseData sendPOSTRequest(String url, byte[] request)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public ResponseData sendGETRequest(String url, Map<String, String> headerMap)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public ResponseData sendPOSTRequest(String url, Map<String, String> headerMap)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }
}
