/*
 * Decides whether a certificate carries the qualified-certificate statement by reading its QC
 * statements extension. The certificate is wrapped as a JDK X509Certificate, the extension bytes
 * are unwrapped from their OCTET STRING, and each statement in the sequence is inspected in order;
 * any parsing failure yields false.
 */
package de.drariren.gcf.csl;

import de.dalrefen.ci.asn1.x509.Certificate;
import de.dalrefen.ci.asn1.x509.JX509Certificate;
import de.dalrefen.ci.asn1.x509.Name;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

@Slf4j
public class CertificateQualificationUtils
{

  static final Set<Name> issuers = new HashSet<Name>();

  private CertificateQualificationUtils()
  {
  }

  public static boolean isQualified(final Certificate cert)
  {
    try
    {
      X509Certificate c = new JX509Certificate(cert);
      // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, or null
      // when the extension is absent, so the bytes are unwrapped twice below.
      byte[] qcStatementBytes = c.getExtensionValue(Extension.qCStatements.getId());
      if (null == qcStatementBytes)
      {
        return false;
      }
      DEROctetString oct = (DEROctetString)new ASN1InputStream(new ByteArrayInputStream(qcStatementBytes)).readObject();
      try (ASN1InputStream is = new ASN1InputStream(oct.getOctets()))
      {

        ASN1Sequence qcStatements = (ASN1Sequence)is.readObject();

        Enumeration<?> qcStatementEnum = qcStatements.getObjects();
        while (qcStatementEnum.hasMoreElements())
        {
          QCStatement qcStatement = QCStatement.getInstance(qcStatementEnum.nextElement());
          ASN1ObjectIdentifier statementId = qcStatement.getStatementId();
          log.info("statement Id: {}", statementId.getId());
          // The first compliance statement ends the search with true; an SSCD statement on its own
          // is only logged and the loop keeps looking.
          if (QCStatement.id_etsi_qcs_QcCompliance.equals(statementId))
          {
            log.info("ETSI Statement that the certificate is a Qualified Certificate = true");
            return true;
          }
          else if (QCStatement.id_etsi_qcs_QcSSCD.equals(statementId))
          {
            log.info("ETSI Statement claiming that the private key resides in a Signature Creation Device = true");
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, including a failed cast when the encoding is not the expected ASN.1 type,
      // is logged and falls through to false.
      log.error("", e);
    }
    return false;
  }

}
