/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the program's single
 * access point to the library. It holds the local validation engine, the verification server and
 * proxy settings, and the remote services of the sign process. The timestamp service is a setting:
 * the system property BoreumTimestampServiceUrl (and optionally BoreumTimestampServiceProfile), else
 * the signing server of the sign settings (its timestamp service at <address>tsp, with its profile);
 * without either there is no timestamp service and no sign-in for it.
 */
package de.drariren.csl;

import de.dalrefen.ecard.client.BoreumHttpClient;
import de.drariren.csl.request.ValidationOptions;
import de.drariren.csl.request.ValidationRequest;
import de.drariren.csl.server.AuthService;
import de.drariren.csl.server.CertificateValidationServer;
import de.drariren.csl.server.ProxyServer;
import de.drariren.csl.server.TimestampService;
import de.drariren.csl.setup.validation.ValidationProcessorSetup;
import de.drariren.csl.transport.TransportFactoryConfiguration;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.core.impl.SimpleSignedData;
import de.drariren.csl.uom.impl.FileDocumentImpl;
import de.drariren.csl.uom.validate.ValidateProcessor;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.validate.svp.ValidateProcessorImpl;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SignerValidationProcessor {

  private static final Logger LOG = LogManager.getLogger(SignerValidationProcessor.class);

  private static final String TIMESTAMP_URL = "BoreumTimestampServiceUrl";

  private static final String TIMESTAMP_PROFILE = "BoreumTimestampServiceProfile";

  private static final SignerValidationProcessor INSTANCE = new SignerValidationProcessor();

  private final ValidationProcessorSetup validationProcessorSetup = new ValidationProcessorSetup();

  private ValidateProcessor validateProcessor;

  private CertificateValidationServer server;

  private ProxyServer proxyServer = new ProxyServer();

  private AuthService authService;

  private String serverUrl;

  private String serverProfileID;

  private SignerValidationProcessor() {

  }

  public static SignerValidationProcessor getInstance() {

    return INSTANCE;
  }

  public synchronized ValidateProcessor getValidateProcessor() {

    if (validateProcessor == null) {
      validateProcessor = new ValidateProcessorImpl();
    }
    return validateProcessor;
  }

  /**
   * @return the setup; the certificates of the verification server become its relay signing
   *         certificates here, when they are asked for
   */
  public ValidationProcessorSetup getValidationProcessorSetup() {

    List<X509Certificate> certificates = new ArrayList<>();
    if (server != null) {
      for (Certificate certificate : server.getCertificates()) {
        if (certificate instanceof X509Certificate) {
          certificates.add((X509Certificate) certificate);
        }
      }
    }
    return validationProcessorSetup.setRelaySigningCertificates(certificates);
  }

  public CertificateValidationServer getServer() {

    return server;
  }

  public void setServer(CertificateValidationServer server) {

    this.server = server;
  }

  /**
   * Validates a CMS signature file that holds its content (e.g. a .p7m) as of now.
   *
   * @throws CoreException if the file cannot be read or is no CMS signature file
   */
  public ValidateResponse verifyEnvelopedCMS(File signatureFile) throws CoreException {

    ValidationRequest request = new ValidationRequest();
    request.setSignedData(new SimpleSignedData(new FileDocumentImpl(signatureFile, signatureFile.getName())));
    ValidationOptions options = new ValidationOptions();
    options.setValidationDate(new Date());
    request.setOptions(options);
    ValidateResponse response = getValidateProcessor().validate(request);
    if (!"CMS".equals(response.getDocumentValidationResult().getObjectTypeID())) {
      throw new CoreException("no CMS signature file: " + signatureFile.getName());
    }
    return response;
  }

  public ProxyServer getProxyConfiguration() {

    return proxyServer;
  }

  public void setProxyServer(ProxyServer proxyServer) {

    this.proxyServer = proxyServer == null ? new ProxyServer() : proxyServer;
  }

  /**
   * @return the timestamp service of the setting, or null if none is set
   */
  public TimestampService getTimestampService() {

    String url = System.getProperty(TIMESTAMP_URL);
    String profileID = System.getProperty(TIMESTAMP_PROFILE);
    if ((url == null || url.trim().isEmpty()) && serverUrl != null && !serverUrl.trim().isEmpty()) {
      url = serverUrl.trim() + (serverUrl.trim().endsWith("/") ? "" : "/") + "tsp";
      profileID = serverProfileID == null || serverProfileID.trim().isEmpty() ? null : serverProfileID.trim();
    }
    if (url == null || url.trim().isEmpty()) {
      return null;
    }
    return new TimestampService(url.trim(), profileID);
  }

  /**
   * Sets the signing server of the sign settings, whose timestamp service is used when the system
   * property names none.
   *
   * @param url the server's address, or null / empty for none
   * @param profileID the requested TSA policy OID, or null / empty for the service's default
   */
  public void setSigningServer(String url, String profileID) {

    this.serverUrl = url;
    this.serverProfileID = profileID;
  }

  /**
   * @return the sign-in for the timestamp service (kept, so the user is asked once), or null if no
   *         timestamp service is set
   */
  public synchronized AuthService getAuthService() {

    if (getTimestampService() == null) {
      return null;
    }
    if (authService == null) {
      authService = new AuthService();
    }
    return authService;
  }

  /**
   * @return a new HTTP client that uses the current proxy settings
   */
  public BoreumHttpClient getNewHttpClient() {

    TransportFactoryConfiguration configuration = new TransportFactoryConfiguration();
    configuration.setProxyConfiguration(proxyServer);
    LOG.trace("new http client, proxy: {}", proxyServer);
    return new BoreumHttpClient(configuration);
  }
}
