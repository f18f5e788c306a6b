/*
 * Builds the JAX-WS client for the port-allocation service. A static initializer computes the WSDL
 * address once per class load from the SERVICEPORT setting and this machine's address. The
 * no-argument constructor uses that address, and getMultiClientServicePort then creates a
 * MultiClient proxy bound to it.
 */
package de.dalrefen.ecard.client.webservice.client.service.ports;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@WebServiceClient(name = "MultiClientService", 
                  wsdlLocation = "http://127.0.0.1:8086/servicePorts?wsdl",
                  targetNamespace = "drariren.service") 
public class MultiClientService extends Service {

    private static final Logger LOG = LogManager.getLogger(MultiClientService.class);
    
    private static final URL MULTICLIENTSERVICESERVICE_WSDL_LOCATION;

    static {
        // A system property SERVICEPORT wins over the environment variable of the same name; if
        // both are absent the value is null and the default 8086 below applies.
        String servicePortString = System.getProperty("SERVICEPORT", System.getenv("SERVICEPORT"));
        LOG.info("System env SERVICEPORT = {}", servicePortString);
        if (servicePortString == null) {
            servicePortString = "8086";
        } 
        LOG.info("Try to get ServicePort SERVICEPORT {} ...", servicePortString);

        int port = 8086;
        try {
            // A non-numeric value such as "abc" is caught and falls back to 8086 instead of
            // failing class loading.
            port = Integer.parseInt(servicePortString);        
            LOG.info("The SERVICEPORT is used : {}", port);
        } catch(NumberFormatException ex) {
            LOG.info("System env SERVICEPORT don't found. The default SERVICEPORT ist used : 8086");
            port = 8086;
        }
        String localHost = "localhost";
        try {
            // Uses this host's IP address rather than a loopback name; if it cannot be resolved,
            // the literal "localhost" stays in place.
            localHost = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            LOG.error(ex, ex);
        }
        URL url = null;
        try {
            url = new URL("http://" + localHost + ":" + port + "/servicePorts?wsdl");
        } catch (MalformedURLException ex) {
            LOG.error(ex, ex);
        }
        LOG.debug("MultiClient URL = {}", url);
        MULTICLIENTSERVICESERVICE_WSDL_LOCATION = url;
    }

    public MultiClientService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MultiClientService() {
        super(MULTICLIENTSERVICESERVICE_WSDL_LOCATION, new QName("drariren.service", "MultiClientService"));
    }

    /**
     * 
     * @return
     *     returns MultiClient
     */
    @WebEndpoint(name = "MultiClientServicePort")
    public MultiClient getMultiClientServicePort() {
        // Each call asks the Service for a fresh proxy for the MultiClientPort port name in the
        // same namespace.
        return super.getPort(new QName("drariren.service", "MultiClientPort"), MultiClient.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns MultiClient
     */
    @WebEndpoint(name = "MultiClientServicePort")
    public MultiClient getMultiClientServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("drariren.service", "MultiClientPort"), MultiClient.class, features);
    }

}
