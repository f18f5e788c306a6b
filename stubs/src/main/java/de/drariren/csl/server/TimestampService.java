/*
 * Stand-in for the maker's signature library (csl): settings of the remote timestamp service
 * (its URL and the profile, i.e. TSA policy, to request).
 */
package de.drariren.csl.server;

/**
 * Address and profile of the timestamp service.
 */
public class TimestampService {

	private final String url;
	private final String profileID;

	/**
	 * @param url the service's URL, e.g. http://localhost:3180/tsp
	 * @param profileID the requested TSA policy OID, or null for the service's default
	 */
	public TimestampService(String url, String profileID) {
		this.url = url;
		this.profileID = profileID;
	}

	public String getUrl() {
		return url;
	}

	public String getProfileID() {
		return profileID;
	}
}
