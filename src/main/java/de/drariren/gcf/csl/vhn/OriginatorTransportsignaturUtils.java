package de.drariren.gcf.csl.vhn;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import lombok.extern.slf4j.Slf4j;

/**
 * Utility class which allows the verification of VHN-signature and the concrete identification of transport's type.
 * 
 */
@Slf4j
public final class OriginatorTransportsignaturUtils
{

  /**
   * Private constructor
   */
  private OriginatorTransportsignaturUtils()
  {}


  /**
   * KeyStore with the certificates of the VHN CAs. There is a PKCS12-based file with the content of the KeyStore that will be loaded
   */
  private static final KeyStore vhn = getIssuerKeyStore();

  /**
   * Returns the KeyStore with the certificates of the VHN CAs. There is a PKCS12-based file with the content of the
   * KeyStore that will be loaded.
   * 
   */
  public static KeyStore getKeyStore()
  {
    // Null when the resource is missing or could not be loaded. The keystore is loaded once,
    // during class initialisation.
    return vhn;
  }

  /**
   * Retrieves the {@link VhnTyp} of a signature.
   * 
   * @param cert A Certificate of VHN
   * @return The associated {@link VhnTyp} if the signature is valid or 'null' if it is invalid
   */
  public static VhnTyp getVhnTyp(X509Certificate cert)
  {
    // The issuer DN in RFC 2253 form is compared as a string with each keystore certificate's
    // subject DN, and the first match decides.
    String certIssuerName = cert.getIssuerX500Principal().getName(X500Principal.RFC2253);
    KeyStore keystore = getKeyStore();
    try
    {
      String alias;
      for ( Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements(); )
      {
        alias = aliases.nextElement();
        Certificate issuerCert = keystore.getCertificate(alias);
        String issuerName = ((X509Certificate)issuerCert).getSubjectX500Principal().getName(X500Principal.RFC2253);
        if ( certIssuerName.equals(issuerName) )
        {
          // found matching certificate in keystore - verify signature
          cert.verify(issuerCert.getPublicKey());
          // The alias, not the certificate, determines the type. An alias without a mapping gives
          // null even for a valid signature.
          return getVhnTypForAlias(alias);
        }
      }
    }
    catch ( GeneralSecurityException e )
    {
      log.error(e.getMessage());
    }
    // no certificate from keystore matches
    return null;
  }

  /**
   * Retrieves the {@link VhnTyp} of a VHN alias.
   * 
   * @param alias VN-type as alias
   * @return The corresponding {@link VhnTyp} or 'null' if none can be found associated
   */
  public static VhnTyp getVhnTypForAlias(String alias)
  {
    // Matching is exact and case-sensitive. Note that "notar" maps to BEN.
    if ( "bea".equals(alias) )
    {
      return VhnTyp.BEA;
    }
    if ( "bebpo".equals(alias) )
    {
      return VhnTyp.BEBPO;
    }
    if ( "best".equals(alias) )
    {
      return VhnTyp.BEST;
    }
    if ( "demail".equals(alias) )
    {
      return VhnTyp.DE_MAIL;
    }
    if ( "ebo".equals(alias) )
    {
      return VhnTyp.EBO;
    }
    if ( "egvp".equals(alias) )
    {
      return VhnTyp.EGVP;
    }
    if ( "justiz".equals(alias) )
    {
      return VhnTyp.JUSTIZ;
    }
    if ( "notar".equals(alias) )
    {
      return VhnTyp.BEN;
    }
    if ( "ozg".equals(alias) )
    {
      return VhnTyp.OZG;
    }
    if ( "test".equals(alias) )
    {
      return VhnTyp.TEST;
    }
    return null;
  }

  /**
   * Load the KeyStore with the certificates of the VHN CAs. This key store will be loaded from the
   * vhn_issuer.p12 file located in the class path
   * 
   * @return the keystore with the VHN CA certificates or null, if an error occurred
   */
  private static KeyStore getIssuerKeyStore()
  {
    // The leading slash resolves from the classpath root rather than from this package.
    InputStream in = OriginatorTransportsignaturUtils.class.getResourceAsStream("/vhn_issuer.p12");
    if ( in == null )
    {
      return null;
    }
    try
    {
      // The "BC" provider must be registered before this class initialises. Otherwise the
      // exception is logged and the keystore stays null.
      KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
      keyStore.load(in, "123456".toCharArray());
      return keyStore;
    }
    catch ( Exception ex )
    {
      log.error("", ex);
    }
    finally
    {
      try
      {
        // Runs in every case, including after a failed load.
        in.close();
      }
      catch ( IOException e )
      {
        log.debug("");
      }
    }
    return null;
  }

}
