/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the proxy the library's
 * HTTP transport uses.
 */
package de.drariren.csl.uom.configuration;

import java.util.List;

public interface ProxyConfiguration {

  /**
   * @return the proxy host, or null or "" for no proxy
   */
  String getProxyHost();

  int getProxyPort();

  String getUsername();

  String getPassword();

  /**
   * @return the hosts reached without the proxy
   */
  List<String> getProxyExceptions();
}
