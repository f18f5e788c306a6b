/*
 * Works out the WSDL URL of the local signer web service. The public method picks the host and
 * defaults a missing application. The private overload then chooses the port: SERVICEPORT or 8088
 * for a local session. In a remote session, recognised by CLIENTNAME and SESSIONNAME, it uses a
 * port obtained from the MultiClient service through getMultiClientService.
 */
package de.dalrefen.ecard.client.webservice.client.service.ports;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortUtils {

    private static final Logger LOG = LogManager.getLogger(PortUtils.class);

    private PortUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Interfaces um die WAR von Anwendungen wie BOREUM IE, BOREUM Signer ...
     * anzustoßen
     */
    public static URL generateSignerServiceWSDL(Application application, boolean useNullBinding) {
        // A null application is only logged here; the integrated signer is substituted in the call
        // below.
        if(null == application) {
            LOG.error("Application darf nicht null sein : Application.DRARIREN_INTEGRATED_SIGNER wird verwendet..");
        }
        String localHost = "0.0.0.0";
        if (!useNullBinding) {
            try {
                localHost = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ex) {
                LOG.error(ex, ex);
            }
        }
        LOG.debug("localhost = {}", localHost);
        return generateSignerServiceWSDL(null == application ? Application.DRARIREN_INTEGRATED_SIGNER : application, localHost, true);
    }

    /**
     * @param host Host on which the server is running. use 127.0.0.1 or 0.0.0.0
     * for localhost
     *
     * @return URL for Signer WebServcice
     */
    private static URL generateSignerServiceWSDL(Application application, String host, boolean dynamicPorts) {
        LOG.debug("Application={}{}{}{}{}", application, " host=", host, " dynamicPorts=", dynamicPorts);
        if(null == application) {
            LOG.error("Application darf nicht null sein : Application.DRARIREN_INTEGRATED_SIGNER wird verwendet");
        }
        int port = 8088;
        String servicePortString = System.getProperty("SERVICEPORT", System.getenv("SERVICEPORT"));
        LOG.debug("Try System env SERVICEPORT = {}", servicePortString);

        // Unlike MultiClientService, a non-numeric value here is not caught, so
        // NumberFormatException reaches the caller.
        if (servicePortString != null) {
            port = Integer.parseInt(servicePortString);
        }
        if (dynamicPorts) {
            Map<String, String> enviroment = System.getenv();
            String clientName = System.getProperty("CLIENTNAME", enviroment.get("CLIENTNAME"));
            
            String sessionName = System.getProperty("SESSIONNAME", enviroment.get("SESSIONNAME"));
            String username = System.getProperty("user.name");
            
            LOG.info("CLIENTNAME={}{}{}{}{}", clientName, " SESSIONNAME=", sessionName, " userName=", username);
            // A session counts as remote only when both names are set and the session name is not
            // "Console"; a console or unset session keeps the local port.
            if (clientName != null && !clientName.isEmpty()
                    && sessionName != null && !sessionName.isEmpty() 
                    && ! "Console".equals(sessionName) ) {
                LOG.info("Try to get MultiClient ...");
                MultiClient multiService = getMultiClientService();
                if (multiService == null) {
                    LOG.info("MultiClient is null");
                    throw new RuntimeException(
                            "IE requires the MultiClient Service in RDP and terminal server environments.\n" +
                            "IE cannot connect MultiClient Service.", new ConnectException());
                } else {
                    // Runs even though a proxy is already in hand: it waits 500 ms and fetches a
                    // new proxy, repeating every 500 ms until one is returned.
                    do {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            LOG.info(ex, ex);
                            Thread.currentThread().interrupt();
                        }
                        multiService = PortUtils.getMultiClientService();
                    } while (multiService == null);
                }
                // The service answers -1 when its pool has no usable port, and that is turned into
                // an exception below.
                port = multiService.getCurrentPort(application, username, clientName, sessionName);
                LOG.info("Terminal server. IE port = {}", port);
                if (port < 0) {
                    throw new RuntimeException("MultiClient Service has no free port for IE.");
                }
            } else {
                LOG.info("IE local.");
            }
        }
        URL url = null;
        try {
            url = new URL("http://" + host + ":" + port
                    + "/" + "signer?wsdl");
        } catch (MalformedURLException ex) {
            LOG.error(ex, ex);
        }
        LOG.info("IE WebServiceURL {}", url);
        return url;
    }

    /**
     * Returns null instead of throwing when the service or proxy cannot be created, for example
     * when the WSDL address cannot be reached, so callers test for null.
     */
    public static MultiClient getMultiClientService() {
        MultiClient multiClientInstance = null;
        try {
            MultiClientService service = new MultiClientService();
            multiClientInstance = service.getMultiClientServicePort();
        } catch (RuntimeException ex) {
            LOG.debug(ex, ex);
        }

        return multiClientInstance;
    }

}
