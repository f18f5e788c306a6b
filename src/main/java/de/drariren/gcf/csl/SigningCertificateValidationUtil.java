/*
 * Collects the signing certificates reported by a validation response into one flat list of parsed
 * Certificate objects. The main method walks every OSCI document in the response, then each
 * included file and, one level deeper, that file's own included files; PAdES results go to a
 * recursive helper that also descends into their contained objects. All paths append to the same
 * list in traversal order, and duplicates are kept. Certificates are re-parsed from their encoded
 * bytes, so an encoding or parse failure aborts the main method but is only logged inside the
 * PAdES helper.
 */
package de.drariren.gcf.csl;

import de.dalrefen.ci.BSource;
import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.x509.Certificate;
import de.drariren.csl.uom.jcebase.X509CertificateImpl;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.validate.svp.OSCIDocumentValidationResult;
import de.drariren.csl.validate.svp.ObjectValidationResult;
import de.drariren.csl.validate.svp.PAdESDocumentValidationResult;
import de.drariren.csl.validate.svp.PublicKeyCertificateValidationResult;
import de.drariren.csl.validate.svp.SignatureValidationResult;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SigningCertificateValidationUtil
{

  private SigningCertificateValidationUtil()
  {
  }

  /**
   * Returns an empty list when the response holds no OSCI document result, because the Utils
   * helper returns an empty list then. Example: one document with a signed attachment that
   * includes a signed PDF yields the attachment's signer first, then the PDF's signer.
   */
  public static List<Certificate> getSignCertFromSignedAttachments(ValidateResponse response)
    throws CertificateEncodingException,
    ParseException
  {
    List<Certificate> result = new ArrayList<>();
    List<OSCIDocumentValidationResult> list = Utils.getOSCIDocumentValidationResult(response);
    for (OSCIDocumentValidationResult coco : list)
    {
      List<ObjectValidationResult> objectValidationResult = coco.getIncludedFileValidationResults();
      if (objectValidationResult == null)
      {
        continue;
      }
      log.debug("parsing coco {}", coco.getObjectName());
      for (ObjectValidationResult attachment : objectValidationResult)
      {
        log.debug("dateiname:  {} - dateityp:  {}", attachment.getObjectName(), attachment.getObjectTypeID());
        // A PAdES attachment is handled entirely by the helper; its
        // getIncludedFileValidationResults list is not walked here.
        if (attachment instanceof PAdESDocumentValidationResult)
        {
          PAdESDocumentValidationResult validationResult = (PAdESDocumentValidationResult)attachment;
          getCertsFromPAdES(validationResult, result);
        }
        else
        {
          List<SignatureValidationResult> signatureValidationResults = attachment.getSignatureValidationResults();
          if (signatureValidationResults == null || signatureValidationResults.isEmpty())
          {
            // file is not signed
          }
          else
          {
            for (SignatureValidationResult signatureValidationResult : signatureValidationResults)
            {
              // Signatures without a signing-certificate result are skipped; each remaining
              // certificate is rebuilt from its encoded bytes, and a failure there propagates to
              // the caller.
              PublicKeyCertificateValidationResult vr = signatureValidationResult.getSigningCertificateValidationResult();
              if (vr != null)
              {
                X509CertificateImpl c = vr.getCert();
                result.add(new Certificate(new BSource(c.getEncoded())));
              }
            }
          }
          // Included files are followed only one level down here; deeper nesting is reached only
          // through PAdES results.
          List<ObjectValidationResult> files = attachment.getIncludedFileValidationResults();
          if (files != null)
          {
            for (ObjectValidationResult file : files)
            {
              log.debug("dateiname: {} - dateityp:  {}", file.getObjectName(), file.getObjectTypeID());
              if (file instanceof PAdESDocumentValidationResult)
              {
                PAdESDocumentValidationResult pdfFile = (PAdESDocumentValidationResult)file;
                getCertsFromPAdES(pdfFile, result);
              }
              else
              {
                signatureValidationResults = file.getSignatureValidationResults();
                if (signatureValidationResults != null && !signatureValidationResults.isEmpty())
                {
                  for (SignatureValidationResult signatureValidationResult : signatureValidationResults)
                  {
                    PublicKeyCertificateValidationResult scvr = signatureValidationResult.getSigningCertificateValidationResult();
                    if (scvr != null)
                    {
                      X509CertificateImpl c = scvr.getCert();
                      result.add(new Certificate(new BSource(c.getEncoded())));
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Appends to the caller's list instead of returning one, so results from all recursion levels
   * end up together. This PDF's signer certificates come before those of nested PAdES objects; a
   * certificate whose encoding fails is logged and left out, and the walk continues.
   */
  private static void getCertsFromPAdES(PAdESDocumentValidationResult pvr, List<Certificate> result)
  {
    List<SignatureValidationResult> signatureValidationResults = pvr.getSignatureValidationResults();
    if (signatureValidationResults != null)
    {
      for (SignatureValidationResult svr : signatureValidationResults)
      {
        PublicKeyCertificateValidationResult scvr = svr.getSigningCertificateValidationResult();
        if (scvr != null && scvr.getCert() != null)
        {
          X509CertificateImpl c = scvr.getCert();
          try
          {
            result.add(new Certificate(new BSource(c.getEncoded())));
          }
          catch (CertificateEncodingException | ParseException e)
          {
            log.error(e.getMessage());
          }
        }
      }
    }
    // Only contained objects that are themselves PAdES results are searched; the others are logged
    // and passed over.
    List<? extends ObjectValidationResult> objectValidationResults = pvr.getResultsForContainedObjects();
    for (ObjectValidationResult objectValidationResult : objectValidationResults)
    {
      log.debug("ObjectName: {}", objectValidationResult.getObjectName());
      if (objectValidationResult instanceof PAdESDocumentValidationResult)
      {
        PAdESDocumentValidationResult pAdESValidationResult = (PAdESDocumentValidationResult)objectValidationResult;
        getCertsFromPAdES(pAdESValidationResult, result);
      }
    }
  }

}
