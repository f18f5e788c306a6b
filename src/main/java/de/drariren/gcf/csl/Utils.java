/*
 * Helpers for reading an OSCI validation response: unwrapping the top-level document result,
 * listing its contained documents, folding their file results into one total, and gathering signer
 * certificates, plus small file-name, file-writing and text helpers.
 * getOSCIDocumentValidationResult is the shared step that both the total-result method here and
 * the certificate collector in this package build on. The methods keep no state of their own; each
 * works only on its arguments.
 */
package de.drariren.gcf.csl;

import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.ObjectValidationResult;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.validate.svp.OSCIContainerData;
import de.drariren.csl.validate.svp.OSCIDocumentValidationResult;
import de.drariren.csl.validate.svp.OSCIMessage;
import de.drariren.csl.validate.svp.PublicKeyCertificateValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class Utils
{

  /**
   * Suffixes are compared without the dot and in lower case, so the entries must stay lower case.
   */
  private static final String[] FILE_EXTENSION_PKCS7 = {"p7", "p7s", "p7m", "pkcs7"};

  private Utils()
  {
  }

  /**
   * Compares only the text after the last dot. Example: "Doc.P7M" lowers to "doc.p7m", the dot is
   * at 3 so the suffix starts at 4 and reads "p7m", giving true; a name with no dot starts at 0
   * and is compared whole, so a bare "p7s" also returns true.
   */
  public static boolean isCMSFile(String value)
  {
    if (value == null || "".equals(value))
    {
      return false;
    }
    value = value.toLowerCase(Locale.getDefault());
    int index = value.lastIndexOf('.') + 1;
    CharSequence suffix = value.subSequence(index, value.length());
    for (String s : FILE_EXTENSION_PKCS7)
    {
      if (s.contentEquals(suffix))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Requires the dot: "x.pdf" and "A.PDF" match, a bare "pdf" does not.
   */
  public static boolean isPDFFile(final String name)
  {
    return name.toLowerCase().endsWith(".pdf");
  }

  /**
   * Returns null in two cases: the top-level result is not an OSCI document, or its container data
   * is not a message.
   */
  public static OSCIMessage getOSCIMessage(final ValidateResponse response)
  {
    ObjectValidationResult obj = response.getDocumentValidationResult();
    if (!(obj instanceof OSCIDocumentValidationResult))
    {
      return null;
    }
    OSCIDocumentValidationResult messageResultDoc = (OSCIDocumentValidationResult)obj;

    OSCIContainerData containerData = messageResultDoc.getOSCIContainerData();

    if (!(containerData instanceof OSCIMessage))
    {
      return null;
    }

    return (OSCIMessage)containerData;
  }

  /**
   * Never returns null: the list is empty when the top-level result is not an OSCI document,
   * otherwise it holds each contained object cast to an OSCI document result, in order.
   */
  public static List<OSCIDocumentValidationResult> getOSCIDocumentValidationResult(final ValidateResponse response)
  {
    List<OSCIDocumentValidationResult> result = new ArrayList<>();
    ObjectValidationResult obj = response.getDocumentValidationResult();
    if (!(obj instanceof OSCIDocumentValidationResult))
    {
      return result;
    }
    OSCIDocumentValidationResult messageResultDoc = (OSCIDocumentValidationResult)obj;

    for (de.drariren.csl.validate.svp.ObjectValidationResult ovr : messageResultDoc.getResultsForContainedObjects())
    {
      result.add((OSCIDocumentValidationResult)ovr);
    }
    return result;
  }

  /**
   * Starts from TOTAL_PASSED, replaces it with the top-level overall result when one exists, then
   * folds in every included file result of each contained document through
   * checkObjectValidationResults. Unlike the method above, the top-level result is cast without a
   * type check, so callers must pass a response whose document result is an OSCI document.
   */
  public static MajorTotalResult getOSCIDocumentMajorTotalResult(final ValidateResponse response)
  {
    MajorTotalResult totalResult = MajorTotalResult.TOTAL_PASSED;
    OSCIDocumentValidationResult messageResultDoc = (OSCIDocumentValidationResult)response.getDocumentValidationResult();
    CumulatedValidationResult overallResult = messageResultDoc.getOverallResult(true);
    if (overallResult != null)
    {
      log.info("MajorTotalResult for osci: {}", overallResult.getMajor());
      totalResult = overallResult.getMajor();
    }

    List<OSCIDocumentValidationResult> list = getOSCIDocumentValidationResult(response);
    for (OSCIDocumentValidationResult coco : list)
    {
      List<de.drariren.csl.validate.svp.ObjectValidationResult> objectValidationResult = coco.getIncludedFileValidationResults();
      if (objectValidationResult == null)
      {
        continue;
      }
      log.debug("parsing coco {}", coco.getObjectName());
      totalResult = checkObjectValidationResults(totalResult, objectValidationResult);
    }

    return totalResult;
  }

  /**
   * returns the signatures certificates for an OSCIDocumentValidationResult
   *
   * @param docResult
   * @return signer certificates
   */
  public static List<X509CertificateImpl> getSignatureCertificate(final OSCIDocumentValidationResult docResult)
  {
    // Looks only at the document's directly included files; nested files and PAdES contents are
    // not searched, unlike in SigningCertificateValidationUtil.
    List<X509CertificateImpl> result = new ArrayList<>();
    List<de.drariren.csl.validate.svp.ObjectValidationResult> objectValidationResult = docResult.getIncludedFileValidationResults();
    if (objectValidationResult == null)
    {
      return result;
    }
    for (de.drariren.csl.validate.svp.ObjectValidationResult ovr : objectValidationResult)
    {
      if (ovr.getSignatureValidationResults().isEmpty())
      {
        // file is not signed
        continue;
      }
      log.info("file: {} -> is signed", ovr.getObjectName());
      List<SignatureValidationResult> svr = ovr.getSignatureValidationResults();
      for (SignatureValidationResult signatureValidationResult : svr)
      {
        PublicKeyCertificateValidationResult scvr = signatureValidationResult.getSigningCertificateValidationResult();
        if (scvr != null)
        {
          // Adds the certificate objects as they are, without re-encoding them, in file order and
          // then signature order.
          result.add(scvr.getCert());
        }
      }

    }
    return result;
  }


  /**
   * Always writes to the fixed name tmpCert.cer in folder, so an earlier file there is
   * overwritten. When writing fails the error is logged and null is returned.
   */
  public static File certificateToFile(final FlatCertificate cert, final File folder)
  {
    File tmp = new File(folder.getPath(), "tmpCert.cer");
    try (FileOutputStream fos = new FileOutputStream(tmp))
    {
      // Writes the bytes from getEncoded unchanged; the try block closes the stream even when
      // writing fails.
      fos.write(cert.getEncoded());
      fos.flush();
    }
    catch (IOException e)
    {
      log.error("Unable to write certificate to file", e);
      return null;
    }
    return tmp;
  }

  /**
   * For each content, each included file's overall major result and then the content's own are
   * combined into the running total with MajorTotalResult.max; entries without an overall result
   * are skipped and leave the total unchanged. An empty list returns the input total as it is.
   */
  private static MajorTotalResult checkObjectValidationResults(MajorTotalResult totalResult,
                                                               List<de.drariren.csl.validate.svp.ObjectValidationResult> objectValidationResult)
  {
    for (de.drariren.csl.validate.svp.ObjectValidationResult content : objectValidationResult)
    {
      log.debug("parsing content {}", content.getObjectName());
      List<de.drariren.csl.validate.svp.ObjectValidationResult> files = content.getIncludedFileValidationResults();
      if (files != null && !files.isEmpty())
      {
        for (de.drariren.csl.validate.svp.ObjectValidationResult file : files)
        {
          log.debug("parsing file {}", file.getObjectName());
          if (file.getOverallResult(true) == null)
          {
            continue;
          }
          MajorTotalResult state = file.getOverallResult(true).getMajor();
          log.info("signed file: {} -> state: {}", file.getObjectName(), state);
          totalResult = MajorTotalResult.max(totalResult, state);
        }
      }
      if (content.getOverallResult(true) == null)
      {
        continue;
      }
      MajorTotalResult state = content.getOverallResult(true).getMajor();
      log.info("signed content: {} -> state: {}", content.getObjectName(), state);
      totalResult = MajorTotalResult.max(totalResult, content.getOverallResult(true).getMajor());
    }
    return totalResult;
  }

  /**
   * Round-trips the text through UTF-8: valid UTF-16 text comes back equal, while an unpaired
   * surrogate is replaced during encoding, so the output can always be encoded. Null becomes the
   * empty string.
   */
  public static String getUTF8Encoded(final String input)
  {
    if (input == null)
    {
      return "";
    }
    CharBuffer cb = CharBuffer.wrap(input);
    ByteBuffer bb = StandardCharsets.UTF_8.encode(cb);
    cb = StandardCharsets.UTF_8.decode(bb);
    return cb.toString();
  }

}
