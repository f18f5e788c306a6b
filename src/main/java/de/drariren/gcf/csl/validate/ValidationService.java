package de.drariren.gcf.csl.validate;

import de.drariren.csl.request.ValidationOptions;
import de.drariren.csl.request.clientinfo.ClientInfo;
import de.drariren.csl.setup.validation.SetupException;
import de.drariren.csl.setup.validation.ValidationProcessorSetup;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.uom.validate.AlgorithmCatalog;
import de.drariren.csl.uom.validate.ValidateProcessor;
import de.drariren.gcf.observableserver.ServiceData;

import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Owns one validation processor built from a fixed plugin set, two algorithm catalogs and the
 * relay settings.
 */
@Slf4j
class ValidationService
{

  private ServiceData serviceData;

  private HttpClient httpClient;

  private List<X509Certificate> certificates;

  private ValidationProcessorSetup setup;

  private ValidateProcessor validationProcessor;

  /**
   * @param serviceData the validation server to use
   * @param httpClient the HTTP client for the relay
   * @param certificates the relay signing certificates
   * @param saveFolder the temporary data folder
   * @param clientInfo the client information
   */
  public ValidationService(ServiceData serviceData, HttpClient httpClient, List<X509Certificate> certificates,
                           File saveFolder, ClientInfo clientInfo)
  {
    init(serviceData, httpClient, certificates, saveFolder, clientInfo);
  }

  /**
   * builds the validation processor setup and the validation processor
   */
  void init(ServiceData serviceData, HttpClient httpClient, List<X509Certificate> certificates,
            File saveFolder, ClientInfo clientInfo)
  {
    // These fields must be set first because setConfig reads serviceData, certificates and
    // httpClient.
    this.serviceData = serviceData;
    this.httpClient = httpClient;
    this.certificates = certificates;

    // init setup
    setup = new ValidationProcessorSetup();
    // set temporary data folder
    setup.setTempDataFolder(saveFolder).addCAdESPlugin().addPAdESPlugin().addX509Plugin().addOSCIPlugin()
      .addAttributeCertificatePlugin().setCreateExecutorService(true)
      .setRelaySigningCertificates(certificates);
    // add the ZipContainerValidatePlugin only if it is on the classpath
    try
    {
      // Only probes that the class can be loaded. The Zip plugin is added only when it loads, so
      // validation still works without the ZIP module on the classpath.
      Class.forName("de.drariren.csl.zip.ZipContainerValidatePlugin");
      setup.addZipPlugin();
    }
    catch (ClassNotFoundException e)
    {
      // If not found, Zip-Support is not enabled.
    }
    setup.setClientInfo(clientInfo);

    setup.setTrustedAlgoCatalogSigningCertificates(getTrustedAlgoCatalogSigningCertificates());
    setup.addAlgorithmCatalog(AlgorithmCatalog.SOGIS_PLUS.name(), "algo_cat_sogis_plus.xml-signed.xml");
    setup.addAlgorithmCatalog(AlgorithmCatalog.SOGIS_ETSI.name(), "algo_cat_sogis_etsi.xml-signed.xml");

    setConfig();
  }

  private void setConfig()
  {
    // build relay part of config
    setup.setRelayURL(serviceData.getURI().toString());
    // Sets the same relay signing certificates init already passed to the setup.
    setup.setRelaySigningCertificates(certificates);
    setup.setHttpClient(httpClient);

    try
    {
      // A SetupException is logged and rethrown, so no service is left without a processor.
      validationProcessor = setup.buildValidationProcessor();
    }
    catch (SetupException ex)
    {
      log.error("", ex);
      throw new IllegalStateException("Could not build the validation processor", ex);
    }
  }

  /**
   * get all necessary options
   * 
   * @param validationDate date of validation
   * @return options
   */
  ValidationOptions getOptions(Date validationDate)
  {
    // create options with validation date and recursion depth
    ValidationOptions options = new ValidationOptions();
    options.setValidationDate(validationDate);
    // Recursion into included files is capped at three steps.
    options.setMaxRecursiveValidationStepsForIncludedFiles(3);
    return options;
  }

  ValidateProcessor getProcessor()
  {
    return validationProcessor;
  }

  /**
   * Each certificate resource is optional. A missing resource is skipped silently, and one that
   * fails to parse is logged and skipped, so the list holds zero to two certificates.
   */
  private List<? extends X509Certificate> getTrustedAlgoCatalogSigningCertificates()
  {
    List<X509Certificate> result = new ArrayList<>();

    // first algorithm catalog signing certificate
    InputStream is = ValidationService.class.getResourceAsStream("/algo_cat_signing_certificate02.cer");
    if (is != null)
    {
      try
      {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate)cf.generateCertificate(is);
        result.add(cert);
      }
      catch (CertificateException ex)
      {
        log.error("", ex);
      }
    }

    // 2nd algorithm catalog signing certificate
    is = ValidationService.class.getResourceAsStream("/algo_cat_signing_certificate03.cer");
    if (is != null)
    {
      try
      {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate)cf.generateCertificate(is);
        result.add(cert);
      }
      catch (CertificateException ex)
      {
        log.error("", ex);
      }
    }

    return result;
  }

}
