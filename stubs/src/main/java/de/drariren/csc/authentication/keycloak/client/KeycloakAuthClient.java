/*
 * Stand-in for the maker's service client library (csc): the sign-in for remote services. A plain
 * stand-in: it contacts no Keycloak server and presents the user's name and password to the
 * service as HTTP Basic credentials.
 */
package de.drariren.csc.authentication.keycloak.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.keycloak.adapters.KeycloakDeployment;

/**
 * Credentials of the signed-in user for one service call.
 */
public class KeycloakAuthClient {

	private final String username;
	private final String password;

	/**
	 * @param deployment the Keycloak settings; this stand-in does not use them
	 */
	public KeycloakAuthClient(KeycloakDeployment deployment, String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * @return the value of the Authorization header, or null without a user name
	 */
	public String getAuthorizationHeader() {
		if (username == null) {
			return null;
		}
		String credentials = username + ":" + (password == null ? "" : password);
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}
}
