/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): signed data made of a
 * signature document and, for a detached signature, its content document.
 */
package de.drariren.csl.uom.core.impl;

import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.docs.StreamDocument;

import java.io.IOException;
import java.io.InputStream;

public class SimpleSignedData implements SignedData {

  private final StreamDocument content;

  private final StreamDocument signature;

  /**
   * @param signature a signature holding its content, a signed PDF or a certificate
   */
  public SimpleSignedData(StreamDocument signature) {

    this(null, signature);
  }

  /**
   * @param content the content of a detached signature, or null
   */
  public SimpleSignedData(StreamDocument content, StreamDocument signature) {

    this.content = content;
    this.signature = signature;
  }

  @Override
  public String getSignatureName() {

    return signature.getName();
  }

  @Override
  public InputStream getSignatureInputStream() throws IOException {

    return signature.getInputStream();
  }

  @Override
  public String getContentName() {

    return content == null ? null : content.getName();
  }

  @Override
  public InputStream getContentInputStream() throws IOException {

    if (content == null) {
      throw new IOException("no content document");
    }
    return content.getInputStream();
  }
}
