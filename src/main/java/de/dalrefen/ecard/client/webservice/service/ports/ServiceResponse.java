/*
 * Holds one assigned base port and the time it was last requested; PortRange refreshes that time
 * on each repeat request, and its gc releases entries idle too long.
 */
package de.dalrefen.ecard.client.webservice.service.ports;

import java.text.DateFormat;
import java.util.Date;

class ServiceResponse {

	int portNumber;
	private Date lastRequest = new Date();

	public ServiceResponse(int portnumber) {
		this.portNumber = portnumber;
	}

	public Date getLastRequestDate() {
		return lastRequest;
	}

	public void setLastRequestDate() {
		lastRequest = new Date();
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("Portnumber: ").append(portNumber).append("\n");
		strBuilder.append("LastRequest: ").append(DateFormat.getDateTimeInstance().format(lastRequest)).append("\n");

		return strBuilder.toString();
	}
}
