/*
 * Stand-in for the maker's signature library (csl): creates CAdES signatures (CMS SignedData,
 * baseline B-B, B-T with a signature timestamp) with BouncyCastle. Signed attributes:
 * content-type, message-digest, signing-time (not for PAdES) and ESS signing-certificate-v2.
 */
package de.drariren.csl.sign.impl;

import de.drariren.csl.cms.sign.doc.impl.CMSDetachedSignedDocumentImpl;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.impl.FileDocumentImpl;
import de.drariren.csl.uom.jcebase.XMLOIDJCEAlgorithmMapper;
import de.drariren.csl.uom.res.PrivateKeyResource;
import de.drariren.csl.uom.res.TimestampServiceResource;
import de.drariren.csl.uom.sign.impl.SignOptionsBuilder;
import de.drariren.csl.uom.sign.impl.SignerInfo;
import de.drariren.csl.uom.sign.props.SignatureTimestamp;
import de.drariren.csl.uom.sign.props.SignerRole;
import de.drariren.csl.uom.sign.props.SigningCertificate;
import de.drariren.csl.uom.sign.props.SigningTime;
import de.drariren.csl.uom.util.SimpleDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;

/**
 * CAdES signature creation.
 */
public final class CAdESSigner {

	private static final Logger LOG = LogManager.getLogger(CAdESSigner.class);

	private static final XMLOIDJCEAlgorithmMapper MAPPER = XMLOIDJCEAlgorithmMapper.getMapper();

	private CAdESSigner() {
	}

	/**
	 * Signs a file and writes the CMS signature (DER) to target.
	 *
	 * @param data the file to be signed
	 * @param detachedSignature an existing detached signature of data to add the new signers to, or
	 *            null for a new signature
	 * @param encapsulate true to put the content into the signature (ignored when adding signers to
	 *            a detached signature)
	 * @throws CoreException with an IllegalArgumentException cause when detachedSignature does not
	 *             belong to data
	 */
	public static void signFile(File data, File detachedSignature, boolean encapsulate, SignOptionsBuilder options,
			File target) throws IOException, CoreException {
		CMSSignedData existing = null;
		if (detachedSignature != null) {
			CMSDetachedSignedDocumentImpl signatureDocument = new CMSDetachedSignedDocumentImpl(
					new SimpleDataHandler(new FileInputStream(detachedSignature), "application/pkcs7-signature"));
			DetachedSignedDocumentWithContentDocumentImpl.checkDocumentPair(signatureDocument,
					new FileDocumentImpl(data, data.getName()));
			existing = signatureDocument.getSignedData();
		}
		CMSSignedData signedData = create(new CMSProcessableFile(data), existing == null && encapsulate, options, true);
		if (existing != null) {
			signedData = merge(existing, signedData);
		}
		try (OutputStream out = new FileOutputStream(target)) {
			out.write(signedData.getEncoded());
		}
		LOG.info("CMS signature written: {}", target);
	}

	/**
	 * Creates a detached signature for PAdES (no signing-time attribute; the time goes into the
	 * PDF signature dictionary).
	 *
	 * @return the DER encoded CMS signature
	 */
	public static byte[] signDetachedForPDF(InputStream content, SignOptionsBuilder options)
			throws IOException, CoreException {
		CMSTypedData typedData = new CMSTypedData() {
			@Override
			public ASN1ObjectIdentifier getContentType() {
				return CMSObjectIdentifiers.data;
			}

			@Override
			public void write(OutputStream out) throws IOException {
				content.transferTo(out);
			}

			@Override
			public Object getContent() {
				return content;
			}
		};
		return create(typedData, false, options, false).getEncoded();
	}

	private static CMSSignedData create(CMSTypedData content, boolean encapsulate, SignOptionsBuilder options,
			boolean withSigningTime) throws CoreException {
		List<SignerInfo> signerInfos = options.getSignerInfos();
		if (signerInfos.isEmpty()) {
			throw new CoreException("no signer given");
		}
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			Set<X509Certificate> certificates = new LinkedHashSet<>();
			for (SignerInfo signerInfo : signerInfos) {
				X509Certificate signerCertificate = checkSigner(signerInfo);
				String jcaAlgorithm = MAPPER.mapXMLAlgorithmJCE(signerInfo.getSignatureAlgorithmURI());
				SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(
						new JcaDigestCalculatorProviderBuilder().build());
				builder.setSignedAttributeGenerator(signedAttributes(signerInfo, withSigningTime));
				generator.addSignerInfoGenerator(builder.build(
						new KeyResourceContentSigner(signerInfo.getKey(), jcaAlgorithm),
						new JcaX509CertificateHolder(signerCertificate)));
				certificates.addAll(signerInfo.getKey().getCertificateChain());
			}
			generator.addCertificates(new JcaCertStore(certificates));
			CMSSignedData signedData = generator.generate(content, encapsulate);
			return addSignatureTimestamps(signedData, options);
		} catch (CMSException | OperatorCreationException | GeneralSecurityException | IOException
				| RuntimeException e) {
			throw new CoreException("CMS signature creation failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks what this stand-in supports and returns the signer certificate.
	 */
	public static X509Certificate checkSigner(SignerInfo signerInfo) throws CoreException {
		PrivateKeyResource key = signerInfo.getKey();
		if (key == null || key.getCertificate().certificate() == null) {
			throw new CoreException("signer without key or certificate");
		}
		if (signerInfo.getSignatureAlgorithmURI() == null) {
			throw new CoreException("signer without signature algorithm");
		}
		if (signerInfo.getSignedProperty(SignerRole.class) != null) {
			throw new CoreException("signer role is not supported");
		}
		return key.getCertificate().certificate();
	}

	private static CMSAttributeTableGenerator signedAttributes(SignerInfo signerInfo, boolean withSigningTime)
			throws GeneralSecurityException {
		Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<>();
		SigningTime signingTime = signerInfo.getSignedProperty(SigningTime.class);
		boolean timeAttribute = withSigningTime && signingTime != null;
		if (timeAttribute) {
			attributes.put(CMSAttributes.signingTime,
					new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime.getTime()))));
		}
		SigningCertificate signingCertificate = signerInfo.getSignedProperty(SigningCertificate.class);
		if (signingCertificate != null) {
			attributes.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
					new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
							new DERSet(essSigningCertificate(signingCertificate))));
		}
		AttributeTable base = new AttributeTable(attributes);
		return parameters -> {
			AttributeTable table = new DefaultSignedAttributeTableGenerator(base).getAttributes(parameters);
			// the default generator adds a signing time of its own; drop it where none is wanted
			return timeAttribute ? table : table.remove(CMSAttributes.signingTime);
		};
	}

	private static org.bouncycastle.asn1.ess.SigningCertificateV2 essSigningCertificate(SigningCertificate property)
			throws GeneralSecurityException {
		String digestUri = property.getDigestAlgorithmURI() == null ? XMLOIDJCEAlgorithmMapper.URI_SHA256
				: property.getDigestAlgorithmURI();
		String digestName = MAPPER.mapXMLDigestAlgorithmJCE(digestUri);
		AlgorithmIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(digestName);
		List<ESSCertIDv2> ids = new ArrayList<>();
		for (X509Certificate certificate : property.getCertificates()) {
			byte[] hash = MessageDigest.getInstance(digestName).digest(certificate.getEncoded());
			IssuerSerial issuerSerial = new IssuerSerial(
					new GeneralNames(new GeneralName(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()))),
					certificate.getSerialNumber());
			ids.add(new ESSCertIDv2(digestAlgorithm, hash, issuerSerial));
		}
		return new org.bouncycastle.asn1.ess.SigningCertificateV2(ids.toArray(new ESSCertIDv2[0]));
	}

	/**
	 * Adds a signature timestamp (id-aa-signatureTimeStampToken over the signature value) to every
	 * signer whose SignerInfo asks for one.
	 */
	private static CMSSignedData addSignatureTimestamps(CMSSignedData signedData, SignOptionsBuilder options)
			throws CoreException, IOException, GeneralSecurityException {
		List<SignerInformation> signers = new ArrayList<>();
		boolean changed = false;
		for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
			SignerInfo signerInfo = signerInfoFor(signer, options);
			SignatureTimestamp property = signerInfo == null ? null
					: signerInfo.getUnsignedProperty(SignatureTimestamp.class);
			if (property == null) {
				signers.add(signer);
				continue;
			}
			TimeStampToken token = timestamp(options, property.getDigestAlgorithmURI(), signer.getSignature());
			AttributeTable unsigned = signer.getUnsignedAttributes();
			ASN1EncodableVector vector = unsigned == null ? new ASN1EncodableVector() : unsigned.toASN1EncodableVector();
			vector.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(ContentInfo.getInstance(token.getEncoded()))));
			signers.add(SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(vector)));
			changed = true;
		}
		return changed ? CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers)) : signedData;
	}

	private static SignerInfo signerInfoFor(SignerInformation signer, SignOptionsBuilder options)
			throws GeneralSecurityException {
		for (SignerInfo signerInfo : options.getSignerInfos()) {
			X509Certificate certificate = signerInfo.getKey().getCertificate().certificate();
			if (signer.getSID().match(new JcaX509CertificateHolder(certificate))) {
				return signerInfo;
			}
		}
		return null;
	}

	/**
	 * Gets a timestamp over data from the options' timestamp service.
	 *
	 * @param digestAlgorithmURI XML URI of the digest sent to the service
	 */
	static TimeStampToken timestamp(SignOptionsBuilder options, String digestAlgorithmURI, byte[] data)
			throws CoreException, GeneralSecurityException {
		TimestampServiceResource service = options.getDefaultTimestampService();
		if (service == null) {
			throw new CoreException("no timestamp service for the signature timestamp");
		}
		byte[] digest = MessageDigest.getInstance(MAPPER.mapXMLDigestAlgorithmJCE(digestAlgorithmURI)).digest(data);
		return checkTimestamp(service.getTimeStamp(digestAlgorithmURI, digest), digest);
	}

	/**
	 * @param digest the digest the token must cover
	 */
	static TimeStampToken checkTimestamp(TimeStampToken token, byte[] digest) throws CoreException {
		if (token == null) {
			throw new CoreException("no signature timestamp received");
		}
		if (!MessageDigest.isEqual(digest, token.getTimeStampInfo().getMessageImprintDigest())) {
			throw new CoreException("timestamp does not cover the signature");
		}
		return token;
	}

	/**
	 * Adds the signers and certificates of added to the existing signature.
	 */
	private static CMSSignedData merge(CMSSignedData existing, CMSSignedData added) throws CoreException {
		try {
			List<SignerInformation> signers = new ArrayList<>(existing.getSignerInfos().getSigners());
			signers.addAll(added.getSignerInfos().getSigners());
			CMSSignedData merged = CMSSignedData.replaceSigners(existing, new SignerInformationStore(signers));
			Set<X509CertificateHolder> certificates = new LinkedHashSet<>();
			certificates.addAll((Collection<X509CertificateHolder>) existing.getCertificates().getMatches(null));
			certificates.addAll((Collection<X509CertificateHolder>) added.getCertificates().getMatches(null));
			return CMSSignedData.replaceCertificatesAndCRLs(merged, new CollectionStore<>(certificates),
					existing.getAttributeCertificates(), existing.getCRLs());
		} catch (CMSException e) {
			throw new CoreException("adding the signer failed: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the signing time of the signer, or now
	 */
	public static Date signingTime(SignerInfo signerInfo) {
		SigningTime signingTime = signerInfo.getSignedProperty(SigningTime.class);
		return signingTime == null ? new Date() : signingTime.getTime();
	}
}
