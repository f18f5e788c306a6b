/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the revision of a PDF
 * that one signature (or document timestamp) covers.
 */
package de.drariren.csl.validate.svp;

public class PAdESRevisionValidationResult {

  private final int revision;

  private final String fieldName;

  private final long signedLength;

  private final Boolean wholeDocumentSigned;

  private final Boolean lastHavingOnlySecureChanges;

  PAdESRevisionValidationResult(int revision, String fieldName, long signedLength, boolean wholeDocumentSigned, boolean lastHavingOnlySecureChanges) {

    this.revision = revision;
    this.fieldName = fieldName;
    this.signedLength = signedLength;
    this.wholeDocumentSigned = wholeDocumentSigned;
    this.lastHavingOnlySecureChanges = lastHavingOnlySecureChanges;
  }

  /**
   * @return the number of the signed revision, counted from 1
   */
  public int getRevision() {

    return revision;
  }

  public String getFieldName() {

    return fieldName;
  }

  /**
   * @return the number of bytes from the start of the file up to the end of the signed revision
   */
  public long getSignedLength() {

    return signedLength;
  }

  /**
   * @return true if the signature's byte range is valid and reaches the end of the file
   */
  public Boolean isWholeDocumentSigned() {

    return wholeDocumentSigned;
  }

  /**
   * @return true if this is the last signed revision and everything appended after it only adds
   *         validation data (DSS) or changes the document information
   */
  public Boolean isLastHavingOnlySecureChanges() {

    return lastHavingOnlySecureChanges;
  }
}
