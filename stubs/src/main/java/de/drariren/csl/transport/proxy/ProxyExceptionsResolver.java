/*
 * Stand-in for the maker's signature library (csl): decides from the proxy exception list whether
 * a host is reached through the proxy.
 */
package de.drariren.csl.transport.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Proxy exceptions: host names, optionally with '*' wildcards (e.g. "*.example.org"), or
 * "&lt;local&gt;" for host names without a dot.
 */
public class ProxyExceptionsResolver {

	private static final String LOCAL = "<local>";

	private final List<Pattern> exceptions = new ArrayList<>();
	private boolean local;

	public void addProxyExceptions(List<String> proxyExceptions) {
		for (String exception : proxyExceptions) {
			String entry = exception == null ? "" : exception.trim().toLowerCase(Locale.ROOT);
			if (entry.isEmpty()) {
				continue;
			}
			if (LOCAL.equals(entry)) {
				local = true;
				continue;
			}
			StringBuilder regex = new StringBuilder();
			for (String part : entry.split("\\*", -1)) {
				if (regex.length() > 0) {
					regex.append(".*");
				}
				regex.append(Pattern.quote(part));
			}
			exceptions.add(Pattern.compile(regex.toString()));
		}
	}

	/**
	 * @return false when the host matches an exception, else true
	 */
	public boolean isProxyRequired(String host) {
		if (host == null) {
			return true;
		}
		String name = host.toLowerCase(Locale.ROOT);
		if (local && name.indexOf('.') < 0) {
			return false;
		}
		for (Pattern exception : exceptions) {
			if (exception.matcher(name).matches()) {
				return false;
			}
		}
		return true;
	}
}
