package de.dalrefen.ecard.client.webservice;

import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.verify.gui.VerifyProcessHelper;
import de.dalrefen.ecard.client.webservice.client.service.ports.Application;
import de.dalrefen.ecard.client.webservice.client.service.ports.PortUtils;
import de.dalrefen.ecard.client.webservice.dynamic.DecryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.EncryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.SignRequest;
import de.dalrefen.ecard.client.webservice.dynamic.VerifyRequest;

import java.net.URL;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SOAP service at /signer: hands each request to the running instance (the
 * {@link SingleInstanceHandler} that Document holds). Started only when the licence of the
 * integrated web service allows it.
 */
@WebService(serviceName = "SignerService", targetNamespace = "drariren.service")
public class SignerService {

	private static final Logger LOG = LogManager.getLogger(SignerService.class);

	@WebMethod(operationName = "sign")
	public boolean signRequest(@WebParam(name = "signRequest") SignRequest signRequest) {
		return getHandler().signRequest(signRequest);
	}

	@WebMethod(operationName = "verify")
	public boolean verifyRequest(@WebParam(name = "verifyRequest") VerifyRequest verifyRequest) {
		if (!VerifyProcessHelper.isLicensed()) {
			LOG.info("the licence does not let the verify process run: request refused");
			return false;
		}
		return getHandler().verifyRequest(verifyRequest);
	}

	@WebMethod(operationName = "encrypt")
	public boolean encryptRequest(@WebParam(name = "encryptRequest") EncryptRequest encryptRequest) {
		return getHandler().encryptRequest(encryptRequest);
	}

	@WebMethod(operationName = "decrypt")
	public boolean decryptRequest(@WebParam(name = "decryptRequest") DecryptRequest decryptRequest) {
		return getHandler().decryptRequest(decryptRequest);
	}

	private static SingleInstanceHandler getHandler() {
		return (SingleInstanceHandler) Document.getInstance().getSingleInstanceHandler();
	}

	/**
	 * Publishes the service if the licence of the integrated web service allows it.
	 *
	 * @return the endpoint, or null if the licence does not allow it
	 */
	public static Endpoint startIfLicensed() {
		if (!Document.getInstance().getProductFunctions().enableGeneralIntegratedWS().useInProcess()) {
			LOG.info("integrated web service not licensed: not started");
			return null;
		}
		return publish();
	}

	/**
	 * Publishes the service at the address PortUtils names for this session, without the "?wsdl".
	 */
	public static Endpoint publish() {
		URL wsdl = PortUtils.generateSignerServiceWSDL(Application.DRARIREN_INTEGRATED_SIGNER, true);
		String address = wsdl.getProtocol() + "://" + wsdl.getHost() + ":" + wsdl.getPort() + wsdl.getPath();
		Endpoint endpoint = Endpoint.publish(address, new SignerService());
		LOG.info("SignerService published on {}", address);
		return endpoint;
	}
}
