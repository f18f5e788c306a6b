/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the local validation
 * engine. It checks CMS/CAdES signatures (.p7s/.p7m, with optional detached content), PDF
 * signatures and document timestamps (byte ranges, coverage of the last revision) and X.509
 * certificates (validity at the validation date, issuer signature, chain to a root of the Java
 * trust store with revocation). What cannot be decided is INDETERMINATE, never TOTAL_PASSED.
 */
package de.drariren.csl.validate.svp;

import de.drariren.csl.request.ValidationOptions;
import de.drariren.csl.request.ValidationRequest;
import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.SignedData;
import de.drariren.csl.uom.validate.ValidateProcessor;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.ValidationResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;

public class ValidateProcessorImpl implements ValidateProcessor {

  private static final Logger LOG = LogManager.getLogger(ValidateProcessorImpl.class);

  private static final String SUBFILTER_RFC3161 = "ETSI.RFC3161";

  private static final String SUBFILTER_CADES = "ETSI.CAdES.detached";

  private static final String SUBFILTER_PKCS7 = "adbe.pkcs7.detached";

  private static final String SUBFILTER_PKCS7_SHA1 = "adbe.pkcs7.sha1";

  private static final COSName DSS = COSName.getPDFName("DSS");

  private static final COSName EXTENSIONS = COSName.getPDFName("Extensions");

  private static Set<TrustAnchor> trustAnchors;

  private final Provider bc;

  public ValidateProcessorImpl() {

    // The chain checks name the provider for signature checks (brainpool curves are not in SunEC).
    if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
    bc = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
  }

  @Override
  public ValidateResponseImpl validate(ValidationRequest request) throws CoreException {

    SignedData data = request.getSignedData();
    if (data == null) {
      throw new CoreException("no signed data to validate");
    }
    ValidationOptions options = request.getOptions() != null ? request.getOptions() : new ValidationOptions();
    Date date = options.getValidationDate() != null ? options.getValidationDate() : new Date();
    byte[] document;
    try (InputStream in = data.getSignatureInputStream()) {
      document = in.readAllBytes();
    } catch (IOException ex) {
      throw new CoreException("cannot read " + data.getSignatureName(), ex);
    }
    CMSTypedData detachedContent = data.getContentName() == null ? null : new ContentData(data);

    ObjectValidationResult result;
    CMSSignedData cms = parseCms(document);
    X509Certificate cert;
    if (cms != null) {
      result = validateCms(data.getSignatureName(), cms, detachedContent, options.getMaxRecursiveValidationStepsForIncludedFiles(), date);
    } else if (isPdf(document)) {
      result = validatePdf(data.getSignatureName(), document, date);
    } else if ((cert = parseCertificate(document)) != null) {
      result = new ObjectValidationResult(data.getSignatureName(), "X509");
      result.addSignatureValidationResult(validateCertificate(cert, Collections.emptyList(), Collections.emptyList(), date, null));
    } else {
      throw new CoreException("unsupported document format: " + data.getSignatureName());
    }
    LOG.info("validated {}: {}", data.getSignatureName(), result.getOverallResult(true));
    return new ValidateResponseImpl(result, date);
  }

  // ---------------------------------------------------------------------------------------- CMS

  private ObjectValidationResult validateCms(String name, CMSSignedData parsed, CMSTypedData detachedContent, int depth, Date date)
    throws CoreException {

    CMSSignedData cms = parsed;
    if (cms.getSignedContent() == null && detachedContent != null) {
      try {
        cms = new CMSSignedData(detachedContent, parsed.toASN1Structure());
      } catch (CMSException ex) {
        throw new CoreException("cannot read " + name, ex);
      }
    }
    ObjectValidationResult result = new ObjectValidationResult(name, "CMS");
    boolean hasContent = cms.getSignedContent() != null;
    for (SignerInformation si : cms.getSignerInfos().getSigners()) {
      String format = isCAdES(si) ? "CAdES" : "CMS";
      result.addSignatureValidationResult(validateSigner(si, hasContent, cms.getCertificates(), cms.getCRLs(), date, format));
    }
    // a signed file enveloped in this one (e.g. a signed PDF in a .p7m)
    if (depth > 0 && parsed.getSignedContent() != null && parsed.getSignedContent().getContent() instanceof byte[]) {
      byte[] content = (byte[]) parsed.getSignedContent().getContent();
      String innerName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
      ObjectValidationResult inner = null;
      CMSSignedData innerCms = parseCms(content);
      if (innerCms != null) {
        inner = validateCms(innerName, innerCms, null, depth - 1, date);
      } else if (isPdf(content)) {
        inner = validatePdf(innerName, content, date);
      }
      if (inner != null && !inner.getSignatureValidationResults().isEmpty()) {
        result.addIncludedFileValidationResult(inner);
      }
    }
    return result;
  }

  private SignatureValidationResult validateSigner(SignerInformation si, boolean hasContent, Store<X509CertificateHolder> certStore,
                                                   Store<X509CRLHolder> crlStore, Date date, String format) {

    SignatureValidationResult svr = new SignatureValidationResult(format);
    X509Certificate cert = findCertificate(si.getSID(), certStore);
    svr.setSignerName(cert != null ? commonName(cert) : String.valueOf(si.getSID().getIssuer()));
    svr.setClaimedSigningTime(signingTime(si));
    svr.setSignatureMathCheck(checkSignerMath(si, cert, hasContent));

    Attribute tsAttribute = si.getUnsignedAttributes() == null ? null
      : si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
    if (tsAttribute != null) {
      try {
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(tsAttribute.getAttrValues().getObjectAt(0)));
        svr.setTimestamp(token.getTimeStampInfo().getGenTime(), checkTimestamp(token, si.getSignature()));
      } catch (Exception ex) {
        LOG.info("unreadable signature timestamp", ex);
        svr.setTimestamp(null, result(MajorTotalResult.TOTAL_FAILED, "timestamp.unreadable"));
      }
    }
    if (cert != null) {
      svr.setSigningCertificateValidationResult(
        validateCertificate(cert, certificates(certStore), crls(crlStore), date, svr.getBestSignatureTime()));
    }
    return svr;
  }

  private ValidationResult checkSignerMath(SignerInformation si, X509Certificate cert, boolean hasContent) {

    if (!hasContent) {
      return result(MajorTotalResult.INDETERMINATE, "signature.math.contentMissing");
    }
    if (cert == null) {
      return result(MajorTotalResult.INDETERMINATE, "signature.math.certificateMissing");
    }
    try {
      // built on the key alone, so the certificate's validity is judged by the certificate check
      boolean valid = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(cert.getPublicKey()));
      return valid ? result(MajorTotalResult.TOTAL_PASSED, "signature.math.valid")
        : result(MajorTotalResult.TOTAL_FAILED, "signature.math.invalid");
    } catch (CMSSignerDigestMismatchException ex) {
      return result(MajorTotalResult.TOTAL_FAILED, "signature.math.digestMismatch");
    } catch (OperatorCreationException ex) {
      LOG.info("signature check not possible", ex);
      return result(MajorTotalResult.INDETERMINATE, "signature.math.algorithmUnsupported");
    } catch (CMSException ex) {
      LOG.info("signature check failed", ex);
      if (ex.getCause() instanceof OperatorCreationException || ex.getCause() instanceof GeneralSecurityException) {
        return result(MajorTotalResult.INDETERMINATE, "signature.math.algorithmUnsupported");
      }
      return result(MajorTotalResult.TOTAL_FAILED, "signature.math.invalid");
    }
  }

  /**
   * Checks that the timestamp's imprint is the digest of the stamped data and that its signature
   * is correct (the timestamp authority's chain is not checked).
   */
  private ValidationResult checkTimestamp(TimeStampToken token, byte[] stampedData) {

    try {
      TimeStampTokenInfo info = token.getTimeStampInfo();
      MessageDigest md = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId(), bc);
      if (!MessageDigest.isEqual(md.digest(stampedData), info.getMessageImprintDigest())) {
        return result(MajorTotalResult.TOTAL_FAILED, "timestamp.imprintMismatch");
      }
      X509Certificate tsa = findCertificate(token.getSID(), token.getCertificates());
      if (tsa == null) {
        return result(MajorTotalResult.INDETERMINATE, "timestamp.certificateMissing");
      }
      boolean valid = token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(tsa.getPublicKey()));
      return valid ? result(MajorTotalResult.TOTAL_PASSED, "timestamp.valid") : result(MajorTotalResult.TOTAL_FAILED, "timestamp.invalid");
    } catch (Exception ex) {
      LOG.info("timestamp check failed", ex);
      return result(MajorTotalResult.TOTAL_FAILED, "timestamp.invalid");
    }
  }

  // ---------------------------------------------------------------------------------------- PDF

  private PAdESDocumentValidationResult validatePdf(String name, byte[] pdf, Date date) throws CoreException {

    PAdESDocumentValidationResult result = new PAdESDocumentValidationResult(name, pdf.length);
    try (PDDocument doc = PDDocument.load(pdf)) {
      List<PDSignatureField> fields = new ArrayList<>();
      for (PDSignatureField field : doc.getSignatureFields()) {
        if (field.getSignature() != null) {
          fields.add(field);
        }
      }
      fields.sort(Comparator.comparingLong(f -> signedLength(f.getSignature().getByteRange())));
      for (int i = 0; i < fields.size(); i++) {
        PDSignature signature = fields.get(i).getSignature();
        int[] byteRange = signature.getByteRange();
        boolean rangeValid = isByteRangeValid(pdf, byteRange);
        SignatureValidationResult svr = rangeValid ? validatePdfSignature(signature, pdf, date)
          : failed(signature, "pdf.byteRange.invalid");
        if (svr.getSignerName() == null) {
          svr.setSignerName(signature.getName());
        }
        if (svr.getClaimedSigningTime() == null && signature.getSignDate() != null) {
          svr.setClaimedSigningTime(signature.getSignDate().getTime());
        }
        long end = signedLength(byteRange);
        boolean whole = rangeValid && coversToEnd(pdf, end);
        boolean last = i == fields.size() - 1;
        boolean onlySecureChanges = last && rangeValid && (whole || hasOnlySecureChanges(doc, pdf, end));
        result.addSignatureValidationResult(svr);
        result.addRevisionValidationResult(
          new PAdESRevisionValidationResult(i + 1, fields.get(i).getFullyQualifiedName(), end, whole, onlySecureChanges));
      }
    } catch (IOException ex) {
      throw new CoreException("cannot read PDF " + name, ex);
    }
    return result;
  }

  private SignatureValidationResult validatePdfSignature(PDSignature signature, byte[] pdf, Date date) throws IOException {

    String subFilter = signature.getSubFilter();
    byte[] contents = signature.getContents(pdf);
    byte[] signedContent = signature.getSignedContent(pdf);
    try {
      if (SUBFILTER_RFC3161.equals(subFilter)) {
        TimeStampToken token = new TimeStampToken(new CMSSignedData(contentInfo(contents)));
        SignatureValidationResult svr = new SignatureValidationResult("RFC 3161");
        X509Certificate tsa = findCertificate(token.getSID(), token.getCertificates());
        svr.setSignerName(tsa != null ? commonName(tsa) : null);
        svr.setClaimedSigningTime(token.getTimeStampInfo().getGenTime());
        svr.setSignatureMathCheck(checkTimestamp(token, signedContent));
        if (tsa != null) {
          svr.setSigningCertificateValidationResult(
            validateCertificate(tsa, certificates(token.getCertificates()), crls(token.getCRLs()), date, svr.getClaimedSigningTime()));
        }
        return svr;
      }
      if (SUBFILTER_CADES.equals(subFilter) || SUBFILTER_PKCS7.equals(subFilter)) {
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContent), contentInfo(contents));
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        return validateSigner(si, true, cms.getCertificates(), cms.getCRLs(), date, SUBFILTER_CADES.equals(subFilter) ? "PAdES" : "PDF PKCS#7");
      }
      if (SUBFILTER_PKCS7_SHA1.equals(subFilter)) {
        // the signed content is the SHA-1 digest of the byte range
        CMSSignedData cms = new CMSSignedData(contentInfo(contents));
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        SignatureValidationResult svr = validateSigner(si, cms.getSignedContent() != null, cms.getCertificates(), cms.getCRLs(), date,
                                                       "PDF PKCS#7 SHA-1");
        if (svr.getSignatureMathCheck().getMajor() == MajorTotalResult.TOTAL_PASSED) {
          byte[] digest = MessageDigest.getInstance("SHA-1", bc).digest(signedContent);
          if (!MessageDigest.isEqual(digest, (byte[]) cms.getSignedContent().getContent())) {
            svr.setSignatureMathCheck(result(MajorTotalResult.TOTAL_FAILED, "signature.math.digestMismatch"));
          }
        }
        return svr;
      }
      SignatureValidationResult svr = new SignatureValidationResult(String.valueOf(subFilter));
      svr.setSignatureMathCheck(result(MajorTotalResult.INDETERMINATE, "pdf.subFilter.unsupported"));
      return svr;
    } catch (Exception ex) {
      LOG.info("unreadable PDF signature", ex);
      return failed(signature, "signature.unreadable");
    }
  }

  private static SignatureValidationResult failed(PDSignature signature, String code) {

    SignatureValidationResult svr = new SignatureValidationResult(String.valueOf(signature.getSubFilter()));
    svr.setSignatureMathCheck(result(MajorTotalResult.TOTAL_FAILED, code));
    return svr;
  }

  private static long signedLength(int[] byteRange) {

    return byteRange != null && byteRange.length == 4 ? (long) byteRange[2] + byteRange[3] : 0;
  }

  /**
   * A byte range [0, a, b, c] is valid if it starts at the beginning of the file, stays inside it
   * and leaves out nothing but the hex string of the signature value.
   */
  private static boolean isByteRangeValid(byte[] pdf, int[] br) {

    if (br == null || br.length != 4 || br[0] != 0 || br[1] <= 0 || br[2] <= br[1] + 1 || br[3] < 0 || signedLength(br) > pdf.length) {
      return false;
    }
    if (pdf[br[1]] != '<' || pdf[br[2] - 1] != '>') {
      return false;
    }
    for (int i = br[1] + 1; i < br[2] - 1; i++) {
      if (Character.digit(pdf[i], 16) < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only line ends, blanks and NUL bytes may follow the signed bytes.
   */
  private static boolean coversToEnd(byte[] pdf, long end) {

    for (long i = end; i < pdf.length; i++) {
      byte b = pdf[(int) i];
      if (b != '\r' && b != '\n' && b != ' ' && b != '\t' && b != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Looks at every object written after the signed revision, which must be an incremental update: allowed are the objects of the
   * document security store (DSS), the document information, object and cross-reference streams,
   * and a catalog that changed in its /DSS and /Extensions entries only.
   */
  private static boolean hasOnlySecureChanges(PDDocument doc, byte[] pdf, long end) {

    // an incremental update ends with its own end-of-file marker; other appended bytes are no update
    if (!new String(pdf, (int) end, pdf.length - (int) end, StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF")) {
      return false;
    }
    try (PDDocument revision = PDDocument.load(Arrays.copyOf(pdf, (int) end))) {
      COSDocument full = doc.getDocument();
      COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
      COSDictionary signedCatalog = revision.getDocumentCatalog().getCOSObject();
      Set<COSObjectKey> allowed = new HashSet<>();
      collectReferences(catalog.getItem(DSS), allowed);
      COSBase info = full.getTrailer().getItem(COSName.INFO);
      if (info instanceof COSObject) {
        allowed.add(new COSObjectKey((COSObject) info));
      }
      COSBase root = full.getTrailer().getItem(COSName.ROOT);
      COSObjectKey rootKey = root instanceof COSObject ? new COSObjectKey((COSObject) root) : null;
      java.util.Map<COSObjectKey, Long> xref = full.getXrefTable();
      for (java.util.Map.Entry<COSObjectKey, Long> entry : xref.entrySet()) {
        long offset = entry.getValue() == null ? 0 : entry.getValue();
        if (offset < 0) {
          // compressed object: the offset of its object stream counts
          Long streamOffset = xref.get(new COSObjectKey(-offset, 0));
          offset = streamOffset == null ? 0 : streamOffset;
        }
        COSObjectKey key = entry.getKey();
        if (offset < end || allowed.contains(key)) {
          continue;
        }
        if (key.equals(rootKey)) {
          if (!sameExcept(signedCatalog, catalog, DSS, EXTENSIONS)) {
            return false;
          }
          continue;
        }
        COSObject object = full.getObjectFromPool(key);
        COSBase base = object == null ? null : object.getObject();
        if (base instanceof COSStream && (COSName.OBJ_STM.equals(((COSStream) base).getCOSName(COSName.TYPE))
          || COSName.XREF.equals(((COSStream) base).getCOSName(COSName.TYPE)))) {
          continue;
        }
        LOG.info("object {} changed after the last signature", key);
        return false;
      }
      return true;
    } catch (IOException | RuntimeException ex) {
      LOG.info("changes after the last signature not decidable", ex);
      return false;
    }
  }

  private static void collectReferences(COSBase base, Set<COSObjectKey> keys) {

    if (base instanceof COSObject) {
      if (keys.add(new COSObjectKey((COSObject) base))) {
        collectReferences(((COSObject) base).getObject(), keys);
      }
    } else if (base instanceof COSDictionary) {
      for (COSBase value : ((COSDictionary) base).getValues()) {
        collectReferences(value, keys);
      }
    } else if (base instanceof COSArray) {
      COSArray array = (COSArray) base;
      for (int i = 0; i < array.size(); i++) {
        collectReferences(array.get(i), keys);
      }
    }
  }

  private static boolean sameExcept(COSDictionary a, COSDictionary b, COSName... ignored) {

    Set<COSName> names = new HashSet<>(a.keySet());
    names.addAll(b.keySet());
    names.removeAll(Arrays.asList(ignored));
    for (COSName name : names) {
      if (!same(a.getItem(name), b.getItem(name))) {
        return false;
      }
    }
    return true;
  }

  private static boolean same(COSBase a, COSBase b) {

    if (a == null || b == null) {
      return a == b;
    }
    if (a instanceof COSObject && b instanceof COSObject) {
      return new COSObjectKey((COSObject) a).equals(new COSObjectKey((COSObject) b));
    }
    if (a instanceof COSArray && b instanceof COSArray) {
      COSArray x = (COSArray) a;
      COSArray y = (COSArray) b;
      if (x.size() != y.size()) {
        return false;
      }
      for (int i = 0; i < x.size(); i++) {
        if (!same(x.get(i), y.get(i))) {
          return false;
        }
      }
      return true;
    }
    if (a instanceof COSDictionary && b instanceof COSDictionary) {
      return sameExcept((COSDictionary) a, (COSDictionary) b);
    }
    return a.equals(b);
  }

  // ------------------------------------------------------------------------------- certificates

  private PublicKeyCertificateValidationResult validateCertificate(X509Certificate cert, Collection<X509Certificate> pool,
                                                                   Collection<X509CRL> crls, Date date, Date signingTime) {

    PublicKeyCertificateValidationResult result = new PublicKeyCertificateValidationResult(cert, date);
    result.setSignerName(commonName(cert));

    Date chainDate = date;
    try {
      cert.checkValidity(date);
      result.setValidityCheck(result(MajorTotalResult.TOTAL_PASSED, "certificate.validity.valid"));
    } catch (CertificateException ex) {
      if (signingTime != null && !signingTime.before(cert.getNotBefore()) && !signingTime.after(cert.getNotAfter())) {
        // valid when the signature was made by the signer's own statement, which proves nothing
        result.setValidityCheck(result(MajorTotalResult.INDETERMINATE, "certificate.validity.onlyAtSigningTime"));
        chainDate = signingTime;
      } else {
        result.setValidityCheck(result(MajorTotalResult.TOTAL_FAILED,
                                       ex instanceof CertificateExpiredException ? "certificate.validity.expired" : "certificate.validity.notYetValid"));
      }
    }
    result.setSignatureMathCheck(checkCertificateSignature(cert, pool));
    result.setChainCheck(checkChain(cert, pool, crls, chainDate));
    return result;
  }

  private ValidationResult checkCertificateSignature(X509Certificate cert, Collection<X509Certificate> pool) {

    List<X509Certificate> candidates = new ArrayList<>();
    if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
      candidates.add(cert);
    }
    for (X509Certificate c : pool) {
      if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
        candidates.add(c);
      }
    }
    for (TrustAnchor anchor : getTrustAnchors()) {
      if (anchor.getTrustedCert().getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
        candidates.add(anchor.getTrustedCert());
      }
    }
    for (X509Certificate issuer : candidates) {
      try {
        cert.verify(issuer.getPublicKey(), bc);
        return result(MajorTotalResult.TOTAL_PASSED, issuer == cert ? "certificate.signature.selfSigned" : "certificate.signature.valid");
      } catch (GeneralSecurityException ex) {
        LOG.debug("certificate not signed by {}", issuer.getSubjectX500Principal(), ex);
      }
    }
    return candidates.isEmpty() ? result(MajorTotalResult.INDETERMINATE, "certificate.signature.issuerUnknown")
      : result(MajorTotalResult.TOTAL_FAILED, "certificate.signature.invalid");
  }

  /**
   * Builds a path to a root of the Java trust store and validates it with revocation checking at
   * the given date. No path, or no revocation information, leaves the result INDETERMINATE.
   */
  private ValidationResult checkChain(X509Certificate cert, Collection<X509Certificate> pool, Collection<X509CRL> crls, Date date) {

    Set<TrustAnchor> anchors = getTrustAnchors();
    for (TrustAnchor anchor : anchors) {
      if (anchor.getTrustedCert().equals(cert)) {
        return result(MajorTotalResult.TOTAL_PASSED, "certificate.chain.trustAnchor");
      }
    }
    if (anchors.isEmpty()) {
      return result(MajorTotalResult.INDETERMINATE, "certificate.chain.noTrustAnchor");
    }
    try {
      List<Object> storeContent = new ArrayList<>(pool);
      storeContent.add(cert);
      storeContent.addAll(crls);
      CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(storeContent));

      X509CertSelector target = new X509CertSelector();
      target.setCertificate(cert);
      PKIXBuilderParameters buildParams = new PKIXBuilderParameters(anchors, target);
      buildParams.addCertStore(store);
      buildParams.setDate(date);
      buildParams.setSigProvider(bc.getName());
      buildParams.setRevocationEnabled(false);
      CertPath path;
      try {
        path = ((PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(buildParams)).getCertPath();
      } catch (CertPathBuilderException ex) {
        LOG.info("no chain to a trusted root: {}", ex.getMessage());
        return result(MajorTotalResult.INDETERMINATE, "certificate.chain.noTrustAnchor");
      }
      PKIXParameters validateParams = new PKIXParameters(anchors);
      validateParams.addCertStore(store);
      validateParams.setDate(date);
      validateParams.setSigProvider(bc.getName());
      validateParams.setRevocationEnabled(true);
      try {
        CertPathValidator.getInstance("PKIX").validate(path, validateParams);
        return result(MajorTotalResult.TOTAL_PASSED, "certificate.chain.valid");
      } catch (CertPathValidatorException ex) {
        LOG.info("chain check: {} ({})", ex.getMessage(), ex.getReason());
        if (ex.getReason() == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {
          return result(MajorTotalResult.INDETERMINATE, "certificate.chain.revocationUnknown");
        }
        if (ex.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
          return result(MajorTotalResult.TOTAL_FAILED, "certificate.chain.revoked");
        }
        return result(MajorTotalResult.TOTAL_FAILED, "certificate.chain.invalid");
      }
    } catch (GeneralSecurityException ex) {
      LOG.info("chain check not possible", ex);
      return result(MajorTotalResult.INDETERMINATE, "certificate.chain.noTrustAnchor");
    }
  }

  /**
   * @return the roots of the Java trust store (read once)
   */
  private static synchronized Set<TrustAnchor> getTrustAnchors() {

    if (trustAnchors == null) {
      Set<TrustAnchor> anchors = new HashSet<>();
      try {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
          if (tm instanceof X509TrustManager) {
            for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
              anchors.add(new TrustAnchor(c, null));
            }
          }
        }
      } catch (GeneralSecurityException ex) {
        LOG.error("cannot read the Java trust store", ex);
      }
      trustAnchors = anchors;
    }
    return trustAnchors;
  }

  // ------------------------------------------------------------------------------------ helpers

  private static ValidationResult result(MajorTotalResult major, String code) {

    return SVPFactory.create(major, null, new String[] {code});
  }

  private static boolean isPdf(byte[] data) {

    // the header must be in the first 1024 bytes
    String head = new String(data, 0, Math.min(data.length, 1024), StandardCharsets.ISO_8859_1);
    return head.contains("%PDF-");
  }

  /**
   * @return the CMS signed data in DER, PEM or Base64, or null if the data is none
   */
  private static CMSSignedData parseCms(byte[] data) {

    byte[] der = data;
    if (data.length > 0 && data[0] != 0x30) {
      String text = new String(data, StandardCharsets.US_ASCII).replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
      try {
        der = Base64.getDecoder().decode(text);
      } catch (IllegalArgumentException ex) {
        return null;
      }
    }
    if (der.length == 0 || der[0] != 0x30) {
      return null;
    }
    try {
      ContentInfo info = contentInfo(der);
      if (!PKCSObjectIdentifiers.signedData.equals(info.getContentType())) {
        return null;
      }
      return new CMSSignedData(info);
    } catch (CMSException | IOException | RuntimeException ex) {
      return null;
    }
  }

  /**
   * @return the first ASN.1 object of the data as content info; trailing bytes (the zero padding of
   *         a PDF signature value) are ignored
   */
  private static ContentInfo contentInfo(byte[] der) throws IOException {

    try (ASN1InputStream in = new ASN1InputStream(der)) {
      return ContentInfo.getInstance(in.readObject());
    }
  }

  private static X509Certificate parseCertificate(byte[] data) {

    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    } catch (CertificateException | RuntimeException ex) {
      return null;
    }
  }

  private static boolean isCAdES(SignerInformation si) {

    AttributeTable signed = si.getSignedAttributes();
    return signed != null && (signed.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2) != null
      || signed.get(PKCSObjectIdentifiers.id_aa_signingCertificate) != null);
  }

  private static Date signingTime(SignerInformation si) {

    AttributeTable signed = si.getSignedAttributes();
    Attribute attribute = signed == null ? null : signed.get(CMSAttributes.signingTime);
    if (attribute == null) {
      return null;
    }
    try {
      return Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
    } catch (RuntimeException ex) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private static X509Certificate findCertificate(SignerId sid, Store<X509CertificateHolder> store) {

    if (store == null) {
      return null;
    }
    Collection<X509CertificateHolder> matches = store.getMatches(sid);
    for (X509CertificateHolder holder : matches) {
      try {
        return new JcaX509CertificateConverter().getCertificate(holder);
      } catch (CertificateException ex) {
        LOG.info("unreadable certificate", ex);
      }
    }
    return null;
  }

  private static Collection<X509Certificate> certificates(Store<X509CertificateHolder> store) {

    List<X509Certificate> certs = new ArrayList<>();
    if (store != null) {
      for (X509CertificateHolder holder : store.getMatches(null)) {
        try {
          certs.add(new JcaX509CertificateConverter().getCertificate(holder));
        } catch (CertificateException ex) {
          LOG.info("unreadable certificate", ex);
        }
      }
    }
    return certs;
  }

  private static Collection<X509CRL> crls(Store<X509CRLHolder> store) {

    List<X509CRL> crls = new ArrayList<>();
    if (store != null) {
      for (X509CRLHolder holder : store.getMatches(null)) {
        try {
          crls.add(new JcaX509CRLConverter().getCRL(holder));
        } catch (java.security.cert.CRLException ex) {
          LOG.info("unreadable CRL", ex);
        }
      }
    }
    return crls;
  }

  /**
   * @return the subject's common name, else the whole subject name
   */
  static String commonName(X509Certificate cert) {

    X500Name name = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
    RDN[] cn = name.getRDNs(BCStyle.CN);
    return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : name.toString();
  }

  /**
   * Detached content read from the signed data each time the library asks for it.
   */
  private static final class ContentData implements CMSTypedData {

    private final SignedData data;

    private ContentData(SignedData data) {

      this.data = data;
    }

    @Override
    public org.bouncycastle.asn1.ASN1ObjectIdentifier getContentType() {

      return PKCSObjectIdentifiers.data;
    }

    @Override
    public void write(OutputStream out) throws IOException {

      try (InputStream in = data.getContentInputStream()) {
        in.transferTo(out);
      }
    }

    @Override
    public Object getContent() {

      return data.getContentName();
    }
  }
}
