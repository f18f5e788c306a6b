/*
 * Holds proxy settings (host and port as strings, user, password as a char array, a
 * semicolon-separated no-proxy list and an auto-config URL) and serves them through
 * ProxyConfiguration. setPasswordFromConfig and getXMLProperties form a Base64 round trip for the
 * password, and getXMLProperties blanks host, port, user and no-proxy entries unless isValid
 * accepts the host and port. evalAutoConfigUrl can overwrite host, port and credentials with the
 * proxies a PacProxySelector returns for a URL. Most getters turn null into "", while
 * getProxyHost, getProxyPortAsString and getPasswordAsArray return the raw fields.
 */
package de.drariren.csl.server;

import de.dalrefen.ecard.client.util.XMLProperties;
import de.drariren.csl.uom.configuration.ProxyConfiguration;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class stores a proxy configuration.
 * 
 */
public class ProxyServer implements ProxyConfiguration {

  private static final Logger LOG = LogManager.getLogger(ProxyServer.class);

  private String proxyHost;

  private String proxyPort;

  private String username;

  /**
   * Stored as the caller's array reference; setPassword keeps it and getPasswordAsArray hands back
   * that same array.
   */
  private char[] password;

  private String noProxyHost;

  private String autoConfigUrl;

  /**
   * @param proxyHost the proxyHost to set
   */
  public void setHost(String proxyHost) {

    this.proxyHost = proxyHost;
  }

  /**
   * @param proxyPort the proxyPort to set
   */
  public void setPort(String proxyPort) {

    this.proxyPort = proxyPort;
  }

  @Override
  public String getUsername() {

    return username == null ? "" : username;
  }

  /**
   * @param username the username to set
   */
  public void setUsername(String username) {

    this.username = username;
  }

  /**
   * @param password the password to set
   */
  public void setPassword(char[] password) {

    this.password = password;
  }

  /**
   * Sets the password base64 encoded from the config. If value is null, nothing will be changed. If
   * the value is the empty string the password will be set to null.
   */
  public void setPasswordFromConfig(String password) {

    if (password != null) {
      if (password.isEmpty()) {
        // An empty config value clears the password, so getXMLProperties later writes "" for it.
        setPassword(null);
      } else {
        // Decodes Base64 to bytes and reads them as UTF-8, the inverse of the encoding in
        // getXMLProperties; invalid Base64 throws IllegalArgumentException.
        String proxyPasswordStr = new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
        setPassword(proxyPasswordStr.toCharArray());
      }
    }
  }

  /**
   * @return the noProxyHost
   */
  public String getNoProxyHost() {

    return noProxyHost == null ? "" : noProxyHost;
  }

  /**
   * @param noProxyHost the noProxyHost to set
   */
  public void setNoProxyHost(String noProxyHost) {

    // null is ignored, so this setter cannot clear the list; only evalAutoConfigUrl sets it back
    // to null.
    if (noProxyHost != null) {
      this.noProxyHost = noProxyHost;
    }
  }

  /**
   * @return the autoConfigUrl
   */
  public String getAutoConfigUrl() {

    return autoConfigUrl == null ? "" : autoConfigUrl;
  }

  /**
   * @param autoConfigUrl the autoConfigUrl to set
   */
  public void setAutoConfigUrl(String autoConfigUrl) {

    this.autoConfigUrl = autoConfigUrl;
  }

  /**
   * @return the proxy configuration as properties, the password base64 encoded
   */
  public XMLProperties getXMLProperties() {

    XMLProperties props = new XMLProperties();

    boolean isValid = isValid();
    // An invalid host or port blanks the host, port, user and no-proxy entries together.
    props.setProperty("host", isValid ? getProxyHost() : "");
    props.setProperty("port", isValid ? getProxyPortAsString() : "");
    props.setProperty("user", isValid ? getUsername() : "");
    // The password and autoConfigUrl are written whether or not isValid passes; a null password
    // becomes "".
    props.setProperty("password", password != null ? Base64.getEncoder().encodeToString(getPassword().getBytes(StandardCharsets.UTF_8)) : "");
    props.setProperty("nonProxyHosts", isValid ? getNoProxyHost() : "");
    props.setProperty("autoConfigUrl", getAutoConfigUrl());

    return props;
  }

  /**
   * @return true if host and a numeric port are set
   */
  public boolean isValid() {

    LOG.trace("isValid ... : proxy {}:{}", proxyHost, proxyPort);

    // Both fields must be non-null and not blank after trim, and the parse below must also
    // succeed: port "8080" passes, while " 8080" or "80a" fail in parseInt and give false.
    boolean result = proxyHost != null && proxyPort != null && !proxyHost.trim().isEmpty() && !proxyPort.trim().isEmpty();

    try {
      Integer.parseInt(proxyPort);
      LOG.trace("isValid : {}", result);
      return result;
    } catch (NumberFormatException ex) {
      LOG.info(ex.getMessage());
      LOG.trace("isValid : false");
      return false;
    }
  }

  /**
   * Returns null when a connection succeeds or when either URL is null or empty, and otherwise
   * returns an error text. The proxy fields are changed as a side effect.
   */
  public String evalAutoConfigUrl(final String validationUrl) {
    LOG.info("validationUrl: {}", validationUrl);
    if (autoConfigUrl == null || autoConfigUrl.isEmpty() || validationUrl == null || validationUrl.isEmpty()) {
      LOG.trace("autoConfigUrl oder validationUrl: null");
      return null;
    }

    try {
      LOG.trace("autoConfigUrl : ({})", autoConfigUrl);
      PacProxySelector pps = new PacProxySelector(autoConfigUrl);
      LOG.trace("select : {}", validationUrl);
      // Proxies are tried in the order the selector returns them, and the first successful connect
      // ends the search.
      List<Proxy> proxies = pps.select(new URI(validationUrl));
      for (Proxy p : proxies) {
        LOG.trace("Proxy : {}", p);
        // DIRECT clears host, port, user, password and the no-proxy list, so isValid turns false
        // and getXMLProperties blanks those entries.
        if (p.type() == Proxy.Type.DIRECT) {
          LOG.trace("DIRECT");
          proxyHost = null;
          proxyPort = null;
          username = null;
          password = null;
          noProxyHost = null;
        } else {
          LOG.trace("");
          // The fields are set before the connect attempt, so after a total failure they hold the
          // last proxy tried.
          proxyHost = ((InetSocketAddress) p.address()).getHostString();
          proxyPort = Integer.toString(((InetSocketAddress) p.address()).getPort());
          noProxyHost = null;

          LOG.trace("host:port: {}:{}", proxyHost, proxyPort);

        }
        try {
          LOG.info("try connect URL ( {} ) : Proxy ( {} )", validationUrl, p);
          new URL(validationUrl).openConnection(p).connect();
          LOG.info("connect URL ok : ( {} ) : Proxy ( {} )", validationUrl, p);
          return null;
        } catch (Exception e) {
          LOG.error("connect : failed : {}", e);
        }
      }
      // Reached when every proxy fails to connect, or at once if the selector returns an empty
      // list.
      return "Connection to '" + validationUrl + "' failed. Tried proxies: " + proxies;
    } catch (Exception e) {
      LOG.error("");
      if (LOG.isDebugEnabled()) {
        LOG.debug("Failed to read proxy from autoConfigUrl.", e);
      } else {
        LOG.info("Failed to read proxy from autoConfigUrl: {}", e.getMessage());
      }
      // Covers failures in the selector or in building the URI.
      return e.toString();
    }

  }

  @Override
  public List<String> getProxyExceptions() {

    LOG.trace("");
    List<String> proxyExceptions = new ArrayList<String>();
    if (noProxyHost != null) {
      // Empty tokens are dropped, so "a;;b" gives [a, b]; a null list gives an empty result.
      StringTokenizer tokenizer = new StringTokenizer(noProxyHost, ";", false);
      while (tokenizer.hasMoreElements()) {
        proxyExceptions.add(tokenizer.nextToken());
      }
    }
    return proxyExceptions;
  }

  @Override
  public String getProxyHost() {

    return proxyHost;
  }

  @Override
  public int getProxyPort() {

    // Returns 0 for null or empty; any other value goes to parseInt, which succeeds only for ports
    // that isValid would accept.
    return (proxyPort != null && !proxyPort.isEmpty()) ? Integer.parseInt(proxyPort) : 0;
  }

  /**
   * Gets the proxy port as string.
   * 
   * @return the proxy port or null
   */
  public String getProxyPortAsString() {

    return proxyPort;
  }

  @Override
  public String getPassword() {

    // Builds a new String on each call and never returns null.
    return password == null ? "" : new String(password);
  }

  /**
   * Gets the proxy password as char array.
   * 
   * @return the proxy password or null
   */
  public char[] getPasswordAsArray() {

    return password;
  }

  public boolean isNoCacheHeader() {

    return false;
  }

  public boolean isLDAPProxy() {

    return false;
  }

  @Override
  public boolean equals(Object o) {

    if (!(o instanceof ProxyServer)) {
      return false;
    }

    ProxyServer ps = (ProxyServer) o;
    // A null username counts as equal to "", since getUsername maps null to "". The no-proxy list
    // and autoConfigUrl are not compared.
    return Objects.equals(proxyHost, ps.getProxyHost()) &&
           Objects.equals(proxyPort, ps.getProxyPortAsString()) &&
           getUsername().equals(ps.getUsername()) &&
           Arrays.equals(password, ps.getPasswordAsArray());
  }

  @Override
  public int hashCode() {

    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {

    final String indent = "\n\t";
    // The user and password are shown as "***" when set, so the output does not contain the
    // credentials.
    return indent + "proxyHost=" + proxyHost +
           indent + "proxyPort=" + proxyPort +
           indent + "autoConfigUrl=" + autoConfigUrl +
           indent + "proxyUser=" + (username == null || username.isEmpty() ? "" : "***") +
           indent + "proxyPassw=" + (getPassword() == null || getPassword().isEmpty() ? "" : "***");
  }

}
