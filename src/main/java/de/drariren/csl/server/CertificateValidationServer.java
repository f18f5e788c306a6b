package de.drariren.csl.server;

import de.dalrefen.ecard.client.Utils;
import de.drariren.csl.VerifyProtocolType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class stores a CertificateValidationServer configuration.
 * 
 */
public class CertificateValidationServer {

  private static final Logger LOG = LogManager.getLogger(CertificateValidationServer.class);

  private String url = null;

  private String defaultCertificateBase64 = null;

  private String certificateBase64 = null;

  private VerifyProtocolType verifyProtocolType = VerifyProtocolType.html;

  public CertificateValidationServer() {

  }

  /**
   * @param url the url to set
   */
  public void setUrl(String url) {

    this.url = url;
  }

  /**
   * @return the url
   */
  public String getUrl() {

    return this.url;
  }

  /**
   * @return the defaultCertificateBase64
   */
  public String getDefaultCertificateBase64() {

    return this.defaultCertificateBase64;
  }

  /**
   * @param defaultCertificateBase64 the defaultCertificateBase64 to set
   */
  public void setDefaultCertificateBase64(String defaultCertificateBase64) {

    this.defaultCertificateBase64 = defaultCertificateBase64;
  }

  /**
   * @return the certificateBase64
   */
  public String getCertificateBase64() {

    return this.certificateBase64;
  }

  /**
   * @param certificateBase64 the certificateBase64 to set
   */
  public void setCertificateBase64(String certificateBase64) {

    this.certificateBase64 = certificateBase64;
  }

  /**
   * @return the verifyProtocolType
   */
  public VerifyProtocolType getVerifyProtocolType() {

    return this.verifyProtocolType;
  }

  /**
   * @param verifyProtocolType the verifyProtocolType to set
   */
  public void setVerifyProtocolType(VerifyProtocolType verifyProtocolType) {

    if (verifyProtocolType == null) {
      return;
    }
    this.verifyProtocolType = verifyProtocolType;
  }

  /**
   * @param value the value to set
   */
  public void setVerifyProtocolType(String value) {

    if (value == null) {
      return;
    }
    VerifyProtocolType vpt = VerifyProtocolType.parseValueOf(value);
    if (vpt == null) {
      return;
    }
    verifyProtocolType = vpt;
  }

  /**
   * @return the parsed default and configured certificates; unparsable ones are skipped
   */
  public List<Certificate> getCertificates() {

    List<Certificate> certificates = new ArrayList<Certificate>();
    try {
      if (defaultCertificateBase64 != null) {
        try (InputStream is = new ByteArrayInputStream(Base64.getDecoder()
            .decode(defaultCertificateBase64.replaceAll("[\r\n]", "")))) {
          CertificateFactory certificateFactory = CertificateFactory.getInstance("X509", "BC");
          certificates.add(certificateFactory.generateCertificate(is));
        }
      }
    } catch (Exception ex) {
      LOG.error("could not parse certificate", ex);
    }
    try {
      if (certificateBase64 != null) {
        try (InputStream is = new ByteArrayInputStream(Base64.getDecoder()
            .decode(certificateBase64.replaceAll("[\r\n]", "")))) {
          CertificateFactory certificateFactory = CertificateFactory.getInstance("X509", "BC");
          certificates.add(certificateFactory.generateCertificate(is));
        }
      }
    } catch (Exception ex) {
      LOG.error("could not parse certificate", ex);
    }
    return certificates;
  }

  /**
   * @return true if an url and at least one certificate are available
   */
  public boolean isConfigComplete() {

    LOG.trace("");
    return (Utils.notEmpty(url) && !getCertificates().isEmpty());
  }

}
