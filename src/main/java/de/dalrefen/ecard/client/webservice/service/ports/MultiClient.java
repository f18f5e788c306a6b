/*
 * Runs the port-allocation service. Constructing it reads SERVICEPORT, PORTRANGE and FIRSTPORT,
 * builds a PortRange and publishes itself as a SOAP endpoint on every interface. Each
 * getCurrentPort call goes to that PortRange, which hands each user and client pair a base port.
 * The application's offset is then added, so one base port serves both signer variants.
 */
package de.dalrefen.ecard.client.webservice.service.ports;

import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service class for dynamic ports
 */
@WebService(targetNamespace = "drariren.service")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class MultiClient {

	private static final int DEFAULT_FIRST_PORT = 8087;
	private static final int DEFAULT_PORTRANGE = 300;

	private static final Logger LOG = LogManager.getLogger(MultiClient.class);

	private PortRange portRange;

	private static final String HTTP = "http://";
        
        /**
         * The offsets give the two ports of a pair: with a base of 8087, DrarirenSigner gets 8087
         * and DrarirenIntegratedSigner gets 8088. PortRange steps its pool by 2 so that pairs do
         * not overlap.
         */
        enum application { DrarirenIntegratedSigner(1), DrarirenSigner(0) ;
    
            int offset = 0;

            application(int offset) {
                this.offset = offset;
            }

            int getPortOffset() {
                return this.offset;
            }
        }
        

	/**
	 * Publishing happens inside the constructor, so creating an instance starts the service.
	 */
	public MultiClient() {
		createWS();
	}

	/**
	 * Returns the port of the application (without one, of the integrated signer) for a client.
	 *
	 * @param clientName = ClientName
	 * @param username = user on Terminalserver
	 * @return port number
	 */
	@WebMethod
	@WebResult(partName = "return")
	public int getCurrentPort(
                @WebParam(name = "application") application applicationName,
                @WebParam(name = "username") String username,
                @WebParam(name = "clientName") String clientName,
                @WebParam(name = "sessionName") String sessionName) {
            
            LOG.info("getCurrentPort for ...");
            LOG.info("username     : {}", username);
            LOG.info("clientName   : {}", clientName);
            if(null == applicationName) {
                LOG.error("application darf nicht null sein : application.DrarirenIntegratedSigner wird verwendet.");
            }
            // sessionName is not used, so ports are keyed by user and client name only. A return
            // of -1 means no port could be allocated.
            return portRange.getPort(clientName, username, null == applicationName ? application.DrarirenIntegratedSigner : applicationName);
	}

	private void createWS() {
		Endpoint endpoint = Endpoint.create(this);

                Map<String, String> systemGetEnv = System.getenv();

        // Das ServicePort feststellen
                LOG.info("Search SERVICEPORT in system ... ");
                // The property wins over the environment variable; when both are missing, parseInt
                // receives null and throws NumberFormatException, which selects the default.
                String systemServicePort = System.getProperty("SERVICEPORT", systemGetEnv.get("SERVICEPORT"));
                // System Port oder defaultwert
                int systemServiceport = 8086;
                try {
                        LOG.info("Try to get serviceport from the system SERVICEPORT = {}", systemServicePort);
                        systemServiceport = Integer.parseInt(systemServicePort);
                    LOG.info("Found in system : SERVICEPORT = {}", systemServiceport);
                } catch (NumberFormatException ex) {
                        systemServiceport = 8086;
                        LOG.info("It is used by default : SERVICEPORT = {}", systemServiceport);
                }

        // Der PortRange feststellen
                int systemPortrange = DEFAULT_PORTRANGE;
                try {
                        // PORTRANGE is the width of the port span, not a count of pairs: the
                        // default 300 yields 150 base ports.
                        systemPortrange = Integer.parseInt(System.getProperty("PORTRANGE", systemGetEnv.get("PORTRANGE")));
                        LOG.info("Found in system = {}", systemPortrange);
                } catch (NumberFormatException ex) {
                        systemPortrange = DEFAULT_PORTRANGE;
                        LOG.info("Used default PORTRANGE = {}", systemPortrange);
                }

        // Der First Use Port feststellen
                int systemFirstport = DEFAULT_FIRST_PORT;
                try {
                        LOG.info("Search FIRSTPORT in system ... ");
                        systemFirstport = Integer.parseInt(System.getProperty("FIRSTPORT", systemGetEnv.get("FIRSTPORT")));
                        LOG.info("Found in system : FIRSTPORT = {}", systemFirstport);
                } catch (NumberFormatException ex) {
                        systemFirstport = DEFAULT_FIRST_PORT;
                        LOG.info("Used default FIRSTPORT = {}", systemFirstport);
                }

        // The range is built before publish, so no request can arrive while portRange is still
        // null.
        portRange = new PortRange(systemFirstport, systemPortrange);

        String localHost = "0.0.0.0";
        endpoint.publish(HTTP + localHost + ":" + systemServiceport + "/servicePorts");
        LOG.info("Published on {}{}{}{}{}", HTTP, localHost, ":", systemServiceport, "/servicePorts");
        LOG.info("WSDL on {}{}{}{}{}", HTTP, localHost, ":", systemServiceport, "/servicePorts?wsdl");
    }

	public static void main(String... strings) {
		new MultiClient();
	}

	public static void stop() {
		// Ends the whole JVM, not only the endpoint.
		System.exit(0);
	}
}
