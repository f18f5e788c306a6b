/*
 * Key for PortRange's port map: two requests are equal when the user and client names match
 * exactly. hashCode sums both name hashes to stay consistent with that, and null names would throw
 * on comparison.
 */
package de.dalrefen.ecard.client.webservice.service.ports;

class ServiceRequest {

	private String username = null;
	private String clientName = null;

	ServiceRequest(String username, String clientName) {
		this.username = username;
		this.clientName = clientName;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ServiceRequest) {
			return username.equals(((ServiceRequest) obj).username)
					&& clientName.equals(((ServiceRequest) obj).clientName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return username.hashCode() + clientName.hashCode();
	}

	@Override
	public String toString() {
		return "username=" + username + " clientname=" + clientName;
	}

}
