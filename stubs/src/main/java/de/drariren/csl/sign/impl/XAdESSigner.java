/*
 * Stand-in for the maker's signature library (csl): creates enveloped XAdES signatures (baseline
 * B-B, B-T with a signature timestamp) with the JDK's XML signature API (JSR 105) and hand-built
 * QualifyingProperties (SigningTime, SigningCertificateV2, DataObjectFormat).
 */
package de.drariren.csl.sign.impl;

import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.jcebase.XMLOIDJCEAlgorithmMapper;
import de.drariren.csl.uom.sign.impl.SignOptionsBuilder;
import de.drariren.csl.uom.sign.impl.SignerInfo;
import de.drariren.csl.uom.sign.props.SignatureTimestamp;
import de.drariren.csl.uom.sign.props.SigningCertificate;
import de.drariren.csl.uom.sign.props.SigningTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XAdES signature creation.
 */
public final class XAdESSigner {

	private static final Logger LOG = LogManager.getLogger(XAdESSigner.class);

	private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
	private static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
	private static final String SIGNATURE_PROVIDER = "org.jcp.xml.dsig.internal.dom.SignatureProvider";

	private static final XMLOIDJCEAlgorithmMapper MAPPER = XMLOIDJCEAlgorithmMapper.getMapper();

	private XAdESSigner() {
	}

	/**
	 * Signs the XML document with the first signer of the options; the signature becomes the last
	 * child of the root element.
	 */
	public static void sign(File source, SignOptionsBuilder options, File target) throws IOException, CoreException {
		if (options.getSignerInfos().isEmpty()) {
			throw new CoreException("no signer given");
		}
		SignerInfo signerInfo = options.getSignerInfos().get(0);
		X509Certificate certificate = CAdESSigner.checkSigner(signerInfo);
		try {
			String signatureUri = signerInfo.getSignatureAlgorithmURI();
			String jcaAlgorithm = MAPPER.mapXMLAlgorithmJCE(signatureUri);
			String digestUri = MAPPER.getDigestAlgorithmXML(signatureUri);
			Document document = parse(source);

			String id = "Signature-" + UUID.randomUUID();
			String signedPropertiesId = id + "-SignedProperties";
			String referenceId = id + "-Reference";

			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			DigestMethod digestMethod = factory.newDigestMethod(digestUri, null);
			Transform exclusive = factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
			Reference documentReference = factory.newReference("", digestMethod,
					List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), exclusive), null,
					referenceId);
			Reference propertiesReference = factory.newReference("#" + signedPropertiesId, digestMethod,
					List.of(exclusive), SIGNED_PROPERTIES_TYPE, null);
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod(signatureUri, null), List.of(documentReference, propertiesReference));

			KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
			KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
					List.of(keyInfoFactory.newX509Data(new ArrayList<>(signerInfo.getKey().getCertificateChain()))));

			Element qualifyingProperties = document.createElementNS(XADES_NS, "xades:QualifyingProperties");
			qualifyingProperties.setAttributeNS(XMLNS_NS, "xmlns:xades", XADES_NS);
			qualifyingProperties.setAttribute("Target", "#" + id);
			Element signedProperties = signedProperties(document, signedPropertiesId, referenceId, signerInfo, certificate);
			qualifyingProperties.appendChild(signedProperties);
			XMLObject object = factory.newXMLObject(List.of(new DOMStructure(qualifyingProperties)), null, null, null);

			XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, List.of(object), id,
					id + "-SignatureValue");
			DOMSignContext context = new DOMSignContext(KeyResourceSignatureProvider.keyFor(signerInfo.getKey()),
					document.getDocumentElement());
			context.setDefaultNamespacePrefix("ds");
			context.setProperty(SIGNATURE_PROVIDER, new KeyResourceSignatureProvider(List.of(jcaAlgorithm)));
			context.setIdAttributeNS(signedProperties, null, "Id");
			signature.sign(context);

			SignatureTimestamp timestamp = signerInfo.getUnsignedProperty(SignatureTimestamp.class);
			if (timestamp != null) {
				addSignatureTimestamp(document, qualifyingProperties, id, timestamp, options);
			}
			write(document, target);
			LOG.info("XML signature written: {}", target);
		} catch (XMLSignatureException e) {
			throw new CoreException("XML signature creation failed: " + e.getMessage(), e);
		} catch (GeneralSecurityException | MarshalException | ParserConfigurationException | SAXException
				| TransformerException | RuntimeException e) {
			throw new CoreException("XML signature creation failed: " + e.getMessage(), e);
		}
	}

	private static Document parse(File source) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(source);
	}

	private static Element signedProperties(Document document, String signedPropertiesId, String referenceId,
			SignerInfo signerInfo, X509Certificate signerCertificate) throws GeneralSecurityException {
		Element signedProperties = element(document, "SignedProperties");
		signedProperties.setAttribute("Id", signedPropertiesId);
		Element signatureProperties = element(document, "SignedSignatureProperties");
		signedProperties.appendChild(signatureProperties);

		SigningTime signingTime = signerInfo.getSignedProperty(SigningTime.class);
		if (signingTime != null) {
			Element time = element(document, "SigningTime");
			time.setTextContent(signingTime.getTime().toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
			signatureProperties.appendChild(time);
		}
		SigningCertificate signingCertificate = signerInfo.getSignedProperty(SigningCertificate.class);
		if (signingCertificate != null) {
			String digestUri = signingCertificate.getDigestAlgorithmURI() == null ? XMLOIDJCEAlgorithmMapper.URI_SHA256
					: signingCertificate.getDigestAlgorithmURI();
			String digestName = MAPPER.mapXMLDigestAlgorithmJCE(digestUri);
			Element certificates = element(document, "SigningCertificateV2");
			for (X509Certificate certificate : signingCertificate.getCertificates()) {
				Element cert = element(document, "Cert");
				Element certDigest = element(document, "CertDigest");
				Element digestMethod = document.createElementNS(XMLSignature.XMLNS, "ds:DigestMethod");
				digestMethod.setAttribute("Algorithm", digestUri);
				Element digestValue = document.createElementNS(XMLSignature.XMLNS, "ds:DigestValue");
				digestValue.setTextContent(Base64.getEncoder()
						.encodeToString(MessageDigest.getInstance(digestName).digest(certificate.getEncoded())));
				certDigest.appendChild(digestMethod);
				certDigest.appendChild(digestValue);
				cert.appendChild(certDigest);
				Element issuerSerial = element(document, "IssuerSerialV2");
				try {
					issuerSerial.setTextContent(Base64.getEncoder().encodeToString(new IssuerSerial(
							new GeneralNames(new GeneralName(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()))),
							certificate.getSerialNumber()).getEncoded()));
				} catch (IOException e) {
					throw new GeneralSecurityException("issuer and serial not encodable", e);
				}
				cert.appendChild(issuerSerial);
				certificates.appendChild(cert);
			}
			signatureProperties.appendChild(certificates);
		}
		LOG.debug("XAdES signer {}", signerCertificate.getSubjectX500Principal());

		Element dataObjectProperties = element(document, "SignedDataObjectProperties");
		Element dataObjectFormat = element(document, "DataObjectFormat");
		dataObjectFormat.setAttribute("ObjectReference", "#" + referenceId);
		Element mimeType = element(document, "MimeType");
		mimeType.setTextContent("text/xml");
		dataObjectFormat.appendChild(mimeType);
		dataObjectProperties.appendChild(dataObjectFormat);
		signedProperties.appendChild(dataObjectProperties);
		return signedProperties;
	}

	/**
	 * Adds UnsignedProperties with a SignatureTimeStamp over the exclusive canonical form of the
	 * SignatureValue element.
	 */
	private static void addSignatureTimestamp(Document document, Element qualifyingProperties, String id,
			SignatureTimestamp property, SignOptionsBuilder options) throws CoreException, GeneralSecurityException {
		Element signatureValue = findSignatureValue(qualifyingProperties);
		byte[] canonical = canonicalSignatureValue(signatureValue);
		TimeStampToken token = CAdESSigner.timestamp(options, property.getDigestAlgorithmURI(), canonical);
		Element unsignedProperties = element(document, "UnsignedProperties");
		Element unsignedSignatureProperties = element(document, "UnsignedSignatureProperties");
		Element signatureTimeStamp = element(document, "SignatureTimeStamp");
		signatureTimeStamp.setAttribute("Id", id + "-SignatureTimeStamp");
		Element canonicalization = document.createElementNS(XMLSignature.XMLNS, "ds:CanonicalizationMethod");
		canonicalization.setAttribute("Algorithm", CanonicalizationMethod.EXCLUSIVE);
		Element encapsulated = element(document, "EncapsulatedTimeStamp");
		try {
			encapsulated.setTextContent(Base64.getEncoder().encodeToString(token.getEncoded()));
		} catch (IOException e) {
			throw new CoreException("timestamp not encodable", e);
		}
		signatureTimeStamp.appendChild(canonicalization);
		signatureTimeStamp.appendChild(encapsulated);
		unsignedSignatureProperties.appendChild(signatureTimeStamp);
		unsignedProperties.appendChild(unsignedSignatureProperties);
		qualifyingProperties.appendChild(unsignedProperties);
	}

	private static Element findSignatureValue(Element qualifyingProperties) throws CoreException {
		// QualifyingProperties -> ds:Object -> ds:Signature
		Node signature = qualifyingProperties.getParentNode().getParentNode();
		for (Node child = signature.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && XMLSignature.XMLNS.equals(child.getNamespaceURI())
					&& "SignatureValue".equals(child.getLocalName())) {
				return (Element) child;
			}
		}
		throw new CoreException("SignatureValue not found");
	}

	/**
	 * Exclusive canonical form (without comments) of the SignatureValue element, which holds only
	 * an Id attribute and base64 text.
	 */
	private static byte[] canonicalSignatureValue(Element signatureValue) {
		String prefix = signatureValue.getPrefix();
		String name = prefix == null ? "SignatureValue" : prefix + ":SignatureValue";
		String namespace = prefix == null ? "xmlns" : "xmlns:" + prefix;
		StringBuilder canonical = new StringBuilder("<").append(name).append(' ').append(namespace).append("=\"")
				.append(XMLSignature.XMLNS).append('"');
		if (signatureValue.hasAttribute("Id")) {
			canonical.append(" Id=\"").append(escapeAttribute(signatureValue.getAttribute("Id"))).append('"');
		}
		canonical.append('>').append(escapeText(signatureValue.getTextContent())).append("</").append(name).append('>');
		return canonical.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escapeText(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#xD;");
	}

	private static String escapeAttribute(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("\t", "&#x9;")
				.replace("\n", "&#xA;").replace("\r", "&#xD;");
	}

	private static Element element(Document document, String localName) {
		return document.createElementNS(XADES_NS, "xades:" + localName);
	}

	private static void write(Document document, File target) throws IOException, TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		try (OutputStream out = new FileOutputStream(target)) {
			factory.newTransformer().transform(new DOMSource(document), new StreamResult(out));
		}
	}
}
