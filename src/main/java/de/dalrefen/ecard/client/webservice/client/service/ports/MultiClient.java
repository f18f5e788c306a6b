/*
 * Declares the SOAP client view of the port-allocation service: a single RPC-style operation sends
 * an application, user name, client name and session name and gets back an int port, or a negative
 * value when the service has none free.
 */
package de.dalrefen.ecard.client.webservice.client.service.ports;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(targetNamespace = "drariren.service", name = "MultiClient")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface MultiClient {

    @WebResult(partName = "return")
    @WebMethod
    public int getCurrentPort(
        @WebParam(name = "application", partName = "application")
        Application application,
        @WebParam(name = "username", partName = "username")
        java.lang.String username,
        @WebParam(name = "clientName", partName = "clientName")
        java.lang.String clientName,
        @WebParam(name = "sessionName", partName = "sessionName")
        java.lang.String sessionName
    );

}
