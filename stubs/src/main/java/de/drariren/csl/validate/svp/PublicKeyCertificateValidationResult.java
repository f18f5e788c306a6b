/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the validation result of
 * one X.509 certificate. For a certificate file it is the document's only "signature" result; its
 * math check is the check of the certificate's signature by its issuer.
 */
package de.drariren.csl.validate.svp;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.NestedResultCumulationInstruction;
import de.drariren.csl.uom.validate.commons.ValidationResult;

import java.security.cert.X509Certificate;
import java.util.Date;

public class PublicKeyCertificateValidationResult extends SignatureValidationResult {

  private final X509Certificate certificate;

  private final Date validationDate;

  private ValidationResult validityCheck;

  private ValidationResult chainCheck;

  PublicKeyCertificateValidationResult(X509Certificate certificate, Date validationDate) {

    super("X.509");
    this.certificate = certificate;
    this.validationDate = validationDate;
  }

  public X509Certificate getCertificate() {

    return certificate;
  }

  /**
   * @return the date the validity and the chain were checked for
   */
  public Date getValidationDate() {

    return validationDate;
  }

  /**
   * @return the check that the certificate is valid at the validation date
   */
  public ValidationResult getValidityCheck() {

    return validityCheck;
  }

  void setValidityCheck(ValidationResult validityCheck) {

    this.validityCheck = validityCheck;
  }

  /**
   * @return the check of the chain to a trusted root, revocation included
   */
  public ValidationResult getChainCheck() {

    return chainCheck;
  }

  void setChainCheck(ValidationResult chainCheck) {

    this.chainCheck = chainCheck;
  }

  @Override
  public CumulatedValidationResult getOverallResult(NestedResultCumulationInstruction instruction) {

    MajorTotalResult major = getSignatureMathCheck() == null ? MajorTotalResult.INDETERMINATE : getSignatureMathCheck().getMajor();
    major = MajorTotalResult.max(major, validityCheck == null ? MajorTotalResult.INDETERMINATE : validityCheck.getMajor());
    major = MajorTotalResult.max(major, chainCheck == null ? MajorTotalResult.INDETERMINATE : chainCheck.getMajor());
    return SVPFactory.create(major, null);
  }
}
