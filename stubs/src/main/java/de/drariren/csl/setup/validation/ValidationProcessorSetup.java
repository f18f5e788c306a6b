/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the settings the
 * validation processor was set up with. The local engine validates offline; the relay signing
 * certificates are those of the configured validation server and are only reported.
 */
package de.drariren.csl.setup.validation;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValidationProcessorSetup {

  private List<X509Certificate> relaySigningCertificates = Collections.emptyList();

  /**
   * @return the certificates that sign the answers of the validation relay, never null
   */
  public List<X509Certificate> getRelaySigningCertificates() {

    return relaySigningCertificates;
  }

  public ValidationProcessorSetup setRelaySigningCertificates(List<X509Certificate> relaySigningCertificates) {

    this.relaySigningCertificates = relaySigningCertificates == null ? Collections.emptyList()
      : Collections.unmodifiableList(new ArrayList<>(relaySigningCertificates));
    return this;
  }
}
