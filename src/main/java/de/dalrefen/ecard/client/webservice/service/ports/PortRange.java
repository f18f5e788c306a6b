/*
 * Hands out and reclaims base ports for the allocation service. The shared state is a pool of free
 * base ports, filled at construction, and a map from upper-cased user and client name to an
 * assigned ServiceResponse. getPort serves repeat callers from the map. Otherwise it test-binds
 * pool ports and moves the first usable one into the map. When the pool runs dry, gc returns ports
 * whose owners have been idle longer than timeToRelease and whose ports are no longer bound.
 */
package de.dalrefen.ecard.client.webservice.service.ports;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class PortRange {

    private int timeToRelease = 86400000; //Default 86400000 = 1 Tag

    private static final Logger LOG = LogManager.getLogger(PortRange.class);

    private HashMap<ServiceRequest, ServiceResponse> servicePortMap = new HashMap<>();
    private List<Integer> freePortPool = new ArrayList<>();

    PortRange(int firstUsePort, int portRange) {
        LOG.info("firstPort={} : portRange={}", firstUsePort, portRange);
        // Steps by 2 so each base port leaves base+1 for the integrated signer; first port 8087
        // and range 300 give 8087, 8089 and so on up to 8385, which is 150 entries.
        for (int i = firstUsePort; i < firstUsePort + portRange; i += 2) {
            freePortPool.add(i);
        }
    }

    int getPort(String clientName, String userName, MultiClient.application applicationName) {
        if(null == applicationName) {
            LOG.error("application darf nicht null sein : application.BOREUM_IE wird verwendet");
        }

        // Upper-casing makes the key case-insensitive, so user "abc" on client "x" and "ABC" on
        // "X" share one port; a null user or client name throws NullPointerException.
        ServiceRequest serviceRequest = new ServiceRequest(userName.toUpperCase(), clientName.toUpperCase());
        ServiceResponse serviceResponse = null;
        if (!servicePortMap.containsKey(serviceRequest)) {
            if (freePortPool.isEmpty()) {
                LOG.info("Pool is empty. --> call gc");
                gc();
                if (freePortPool.isEmpty()) {
                    LOG.error("No free Ports in the Pool");
                    return -1;
                }
            }
            Integer newPortnumber = -1;
            // Pool order decides the pick: the first port where both base and base+1 can be bound
            // and released wins, and a port whose probe fails stays in the pool.
            for (Integer port : freePortPool) {
                try {
                    ServerSocket serverSocket = new ServerSocket(port);
                    serverSocket.close();
                    ServerSocket serverSocketSignerIntegration = new ServerSocket(port + MultiClient.application.DrarirenIntegratedSigner.getPortOffset());
                    serverSocketSignerIntegration.close();
                    newPortnumber = port;
                    LOG.debug("Free port found : port = {}", port);
                    break;
                } catch (BindException exc) {
                    LOG.error("Port {}", port + "should be free, but there is a BindException");
                } catch (IOException exc) {
                    LOG.error("Port {}", port + "should be free, but there is a IOException");
                }
            }
            if (newPortnumber < 0) {
                LOG.error("Could not find a free Port in the Pool");
                return -1;
            }
            serviceResponse = new ServiceResponse(newPortnumber);
            servicePortMap.put(serviceRequest, serviceResponse);
            LOG.info("Request : {}", serviceRequest);
            LOG.info("Response: {}", serviceResponse);

            // newPortnumber is an Integer, so this removes that value, not the element at that
            // index.
            freePortPool.remove(newPortnumber);
        } else {
            serviceResponse = servicePortMap.get(serviceRequest);
            LOG.info("Request  = {} ", serviceRequest);
            LOG.info("Response = {} ", serviceResponse);
            // A repeat request refreshes the idle time that gc checks.
            serviceResponse.setLastRequestDate();
        }
        // The stored base port plus the requested application's offset; for example, base 8087
        // gives 8088 for DrarirenIntegratedSigner.
        int userPort = serviceResponse.portNumber
                + (null == applicationName ? MultiClient.application.DrarirenIntegratedSigner : applicationName).getPortOffset();
        LOG.info("{}{}{}{}", "Port: ", userPort, " for request: ", serviceRequest);
        return userPort;
    }

    private void gc() {
        // Entries last requested before this cutoff are candidates; with the default one-day
        // value, an entry last used 25 hours ago qualifies.
        long lastRequestDate = System.currentTimeMillis() - timeToRelease;
        Set<Map.Entry<ServiceRequest, ServiceResponse>> entrySet = servicePortMap.entrySet();
        List<ServiceRequest> releasePorts = new ArrayList<>();
        for (Map.Entry<ServiceRequest, ServiceResponse> entry : entrySet) {
            if (lastRequestDate > entry.getValue().getLastRequestDate().getTime()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("LastRequest to early {}{}", DateFormat.getDateTimeInstance().format(entry.getValue().getLastRequestDate()), " release this Port");
                }
                int port = -1;
                // A candidate is released only if both of its ports can be bound, meaning nothing
                // is listening on them any more; otherwise it keeps its port.
                try {
                    port = entry.getValue().portNumber + MultiClient.application.DrarirenSigner.getPortOffset();
                    ServerSocket serverSocketSigner = new ServerSocket(port);
                    serverSocketSigner.close();
                    port = entry.getValue().portNumber + MultiClient.application.DrarirenIntegratedSigner.getPortOffset();
                    ServerSocket serverSocketSignerIntegration = new ServerSocket(port);
                    serverSocketSignerIntegration.close();
                    releasePorts.add(entry.getKey());
                } catch (BindException exc) {
                    LOG.error("Port {}", port + "should be free, but there is a BindException");
                } catch (IOException exc) {
                    LOG.error("Port {}", port + "should be free, but there is a IOException");
                }
            }
        }
        // Removal happens after the loop over the entry set, so the map is not changed while it is
        // being iterated; freed base ports go to the end of the pool.
        for (ServiceRequest serviceRequest : releasePorts) {
            ServiceResponse serviceResponse = servicePortMap.get(serviceRequest);
            servicePortMap.remove(serviceRequest);
            freePortPool.add(serviceResponse.portNumber);
            LOG.info("release the Port {}{}", serviceResponse.portNumber, " into the pool");
        }

    }

    /**
     * The value is in milliseconds and affects only later gc runs.
     */
    void setTimeToRelease(int timeToRelease) {
        this.timeToRelease = timeToRelease;
    }

}
