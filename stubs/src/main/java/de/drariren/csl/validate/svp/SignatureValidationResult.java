/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the validation result of
 * one signature (CMS/CAdES signer, PDF signature or document timestamp).
 */
package de.drariren.csl.validate.svp;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.NestedResultCumulationInstruction;
import de.drariren.csl.uom.validate.commons.ValidationResult;

import java.util.Date;

public class SignatureValidationResult implements de.drariren.csl.uom.validate.SignatureValidationResult {

  private final String signatureFormat;

  private String signerName;

  private Date claimedSigningTime;

  private Date timestampTime;

  private ValidationResult timestampCheck;

  private ValidationResult signatureMathCheck;

  private PublicKeyCertificateValidationResult signingCertificateValidationResult;

  public SignatureValidationResult(String signatureFormat) {

    this.signatureFormat = signatureFormat;
  }

  /**
   * @return e.g. "CAdES", "CMS", "PAdES", "PDF PKCS#7", "RFC 3161", "X.509"
   */
  public String getSignatureFormat() {

    return signatureFormat;
  }

  public String getSignerName() {

    return signerName;
  }

  void setSignerName(String signerName) {

    this.signerName = signerName;
  }

  /**
   * @return the signing time the signer states (not proven), or null
   */
  public Date getClaimedSigningTime() {

    return claimedSigningTime;
  }

  void setClaimedSigningTime(Date claimedSigningTime) {

    this.claimedSigningTime = claimedSigningTime;
  }

  /**
   * @return the time of a signature timestamp, or null
   */
  public Date getTimestampTime() {

    return timestampTime;
  }

  /**
   * @return the check of the signature timestamp, or null if there is none
   */
  public ValidationResult getTimestampCheck() {

    return timestampCheck;
  }

  void setTimestamp(Date timestampTime, ValidationResult timestampCheck) {

    this.timestampTime = timestampTime;
    this.timestampCheck = timestampCheck;
  }

  /**
   * @return the time of a valid timestamp, else the claimed signing time (may be null)
   */
  public Date getBestSignatureTime() {

    if (timestampTime != null && timestampCheck != null && timestampCheck.getMajor() == MajorTotalResult.TOTAL_PASSED) {
      return timestampTime;
    }
    return claimedSigningTime;
  }

  @Override
  public ValidationResult getSignatureMathCheck() {

    return signatureMathCheck;
  }

  void setSignatureMathCheck(ValidationResult signatureMathCheck) {

    this.signatureMathCheck = signatureMathCheck;
  }

  /**
   * @return the check of the signer's certificate, or null if the signature holds no certificate
   *         of its signer
   */
  public PublicKeyCertificateValidationResult getSigningCertificateValidationResult() {

    return signingCertificateValidationResult;
  }

  void setSigningCertificateValidationResult(PublicKeyCertificateValidationResult result) {

    this.signingCertificateValidationResult = result;
  }

  /**
   * The worst of the math check, the timestamp check (a broken timestamp leaves the time
   * undecided) and the signer certificate check; without a signer certificate the result cannot be
   * decided.
   */
  @Override
  public CumulatedValidationResult getOverallResult(NestedResultCumulationInstruction instruction) {

    MajorTotalResult major = signatureMathCheck == null ? MajorTotalResult.INDETERMINATE : signatureMathCheck.getMajor();
    if (timestampCheck != null && timestampCheck.getMajor() != MajorTotalResult.TOTAL_PASSED) {
      major = MajorTotalResult.max(major, MajorTotalResult.INDETERMINATE);
    }
    if (signingCertificateValidationResult == null) {
      major = MajorTotalResult.max(major, MajorTotalResult.INDETERMINATE);
    } else {
      major = MajorTotalResult.max(major, signingCertificateValidationResult.getOverallResult(instruction).getMajor());
    }
    return SVPFactory.create(major, null);
  }
}
