/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): picks the proxies for a
 * URL by evaluating a proxy auto-config (PAC) script. Java 17 ships no JavaScript engine: with one
 * on the class path (javax.script, e.g. org.openjdk.nashorn:nashorn-core) the script's
 * FindProxyForURL runs with the usual PAC helper functions; without one, only a FindProxyForURL
 * that does nothing but return a fixed string is understood, anything else is refused.
 */
package de.drariren.csl.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PacProxySelector {

  private static final Logger LOG = LogManager.getLogger(PacProxySelector.class);

  private static final int TIMEOUT_MILLIS = 10000;

  /** The PAC helper functions, backed by {@link PacFunctions}. */
  private static final String PAC_FUNCTIONS = "function isPlainHostName(h){return String(h).indexOf('.')<0;}\n"
    + "function dnsDomainIs(h,d){h=String(h);d=String(d);return h.length>=d.length&&h.substring(h.length-d.length)==d;}\n"
    + "function localHostOrDomainIs(h,hd){h=String(h);hd=String(hd);return h==hd||hd.indexOf(h+'.')==0;}\n"
    + "function dnsDomainLevels(h){return String(h).split('.').length-1;}\n"
    + "function dnsResolve(h){var r=__pac.dnsResolve(String(h));return r==null?null:String(r);}\n"
    + "function isResolvable(h){return __pac.dnsResolve(String(h))!=null;}\n"
    + "function myIpAddress(){return String(__pac.myIpAddress());}\n"
    + "function isInNet(h,p,m){return __pac.isInNet(String(h),String(p),String(m));}\n"
    + "function shExpMatch(s,e){return __pac.shExpMatch(String(s),String(e));}\n";

  private static final Pattern TRIVIAL = Pattern.compile(
    "function\\s+FindProxyForURL\\s*\\([^)]*\\)\\s*\\{\\s*return\\s*(?:\"([^\"]*)\"|'([^']*)')\\s*;?\\s*\\}");

  private final String script;

  /**
   * Reads the PAC script (an http(s) URL is fetched without proxy).
   */
  public PacProxySelector(String pacUrl) throws IOException {

    URL url;
    try {
      url = new URL(pacUrl);
    } catch (MalformedURLException ex) {
      url = new File(pacUrl).toURI().toURL();
    }
    URLConnection connection = url.getProtocol().startsWith("http") ? url.openConnection(Proxy.NO_PROXY) : url.openConnection();
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    try (InputStream in = connection.getInputStream()) {
      script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * @return the proxies the script names for the URI, in its order; DIRECT is Proxy.NO_PROXY
   * @throws IOException if the script cannot be evaluated
   */
  public List<Proxy> select(URI uri) throws IOException {

    String result = evaluate(uri.toString(), uri.getHost() == null ? "" : uri.getHost());
    LOG.info("PAC result for {}: {}", uri, result);
    return parse(result);
  }

  private String evaluate(String url, String host) throws IOException {

    ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
    if (engine != null) {
      try {
        engine.put("__pac", new PacFunctions());
        engine.eval(PAC_FUNCTIONS);
        engine.eval(script);
        Object result = ((Invocable) engine).invokeFunction("FindProxyForURL", url, host);
        return result == null ? "" : result.toString();
      } catch (ScriptException | NoSuchMethodException ex) {
        throw new IOException("PAC script failed: " + ex.getMessage(), ex);
      }
    }
    Matcher m = TRIVIAL.matcher(script.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)//.*$", ""));
    if (m.find()) {
      return m.group(1) != null ? m.group(1) : m.group(2);
    }
    throw new IOException("PAC script cannot be evaluated: no JavaScript engine available");
  }

  /**
   * Parses "PROXY host:port; SOCKS host:port; DIRECT".
   */
  static List<Proxy> parse(String result) throws IOException {

    List<Proxy> proxies = new ArrayList<>();
    for (String entry : result.split(";")) {
      String[] parts = entry.trim().split("\\s+");
      if (parts[0].isEmpty()) {
        continue;
      }
      String type = parts[0].toUpperCase(java.util.Locale.ROOT);
      if ("DIRECT".equals(type)) {
        proxies.add(Proxy.NO_PROXY);
        continue;
      }
      if (parts.length < 2) {
        throw new IOException("invalid PAC result: " + entry);
      }
      boolean socks = type.startsWith("SOCKS");
      if (!socks && !"PROXY".equals(type) && !"HTTP".equals(type) && !"HTTPS".equals(type)) {
        throw new IOException("invalid PAC result: " + entry);
      }
      String address = parts[1];
      int colon = address.lastIndexOf(':');
      String proxyHost = colon > 0 ? address.substring(0, colon) : address;
      int port;
      try {
        port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : socks ? 1080 : 80;
      } catch (NumberFormatException ex) {
        throw new IOException("invalid PAC result: " + entry, ex);
      }
      proxies.add(new Proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, port)));
    }
    if (proxies.isEmpty()) {
      proxies.add(Proxy.NO_PROXY);
    }
    return proxies;
  }

  /**
   * The Java side of the PAC helper functions.
   */
  public static final class PacFunctions {

    public String dnsResolve(String host) {

      try {
        return InetAddress.getByName(host).getHostAddress();
      } catch (UnknownHostException ex) {
        return null;
      }
    }

    public String myIpAddress() {

      try {
        return InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException ex) {
        return "127.0.0.1";
      }
    }

    public boolean isInNet(String host, String pattern, String mask) {

      String ip = dnsResolve(host);
      if (ip == null) {
        return false;
      }
      try {
        byte[] a = InetAddress.getByName(ip).getAddress();
        byte[] p = InetAddress.getByName(pattern).getAddress();
        byte[] m = InetAddress.getByName(mask).getAddress();
        if (a.length != p.length || p.length != m.length) {
          return false;
        }
        for (int i = 0; i < a.length; i++) {
          if ((a[i] & m[i]) != (p[i] & m[i])) {
            return false;
          }
        }
        return true;
      } catch (UnknownHostException ex) {
        return false;
      }
    }

    public boolean shExpMatch(String text, String shellExpression) {

      StringBuilder regex = new StringBuilder();
      for (char c : shellExpression.toCharArray()) {
        if (c == '*') {
          regex.append(".*");
        } else if (c == '?') {
          regex.append('.');
        } else {
          regex.append(Pattern.quote(String.valueOf(c)));
        }
      }
      return text.matches(regex.toString());
    }
  }
}
