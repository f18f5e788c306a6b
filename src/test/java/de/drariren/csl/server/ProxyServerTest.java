/*
 * Checks ProxyServer equality. Two instances built by proxy with the same host, port, user and
 * password are equal, while a different port, user or password, or an instance with no fields set,
 * makes them unequal.
 */
package de.drariren.csl.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** Proxy settings compared with each other. */
class ProxyServerTest {

	private static ProxyServer proxy(String host, String port, String user, String password) {
		ProxyServer proxy = new ProxyServer();
		proxy.setHost(host);
		proxy.setPort(port);
		proxy.setUsername(user);
		// The password goes in as a char array, so a null password here throws
		// NullPointerException.
		proxy.setPassword(password.toCharArray());
		return proxy;
	}

	@Test
	void settingsAreEqualOnlyWhenHostPortUserAndPasswordAre() {
		ProxyServer proxy = proxy("proxy.example", "3128", "erika", "geheim");

		assertEquals(proxy("proxy.example", "3128", "erika", "geheim"), proxy);
		assertNotEquals(proxy("proxy.example", "8080", "erika", "geheim"), proxy);
		assertNotEquals(proxy("proxy.example", "3128", "max", "geheim"), proxy);
		assertNotEquals(proxy("proxy.example", "3128", "erika", "anders"), proxy);
		assertNotEquals(new ProxyServer(), proxy);
	}
}
