/*
 * Stand-in for the maker's signature library (csl): pairs a detached CMS signature with its
 * content document.
 */
package de.drariren.csl.sign.impl;

import de.drariren.csl.cms.sign.doc.impl.CMSDetachedSignedDocumentImpl;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.docs.StreamDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Detached signature and content document.
 */
public final class DetachedSignedDocumentWithContentDocumentImpl {

	/** Message of the cause when the content does not belong to the signature. */
	public static final String MISMATCH = "illegal content document not matching to detached signature document";

	private DetachedSignedDocumentWithContentDocumentImpl() {
	}

	/**
	 * Checks that every signer of the signature signed exactly this content: the message-digest
	 * attribute of each signer must equal the content's digest.
	 *
	 * @throws CoreException with an IllegalArgumentException cause when they do not belong together
	 */
	public static void checkDocumentPair(CMSDetachedSignedDocumentImpl signature, StreamDocument content)
			throws CoreException {
		Collection<SignerInformation> signers = signature.getSignedData().getSignerInfos().getSigners();
		if (signers.isEmpty()) {
			throw new CoreException("signature has no signer", new IllegalArgumentException(MISMATCH));
		}
		for (SignerInformation signer : signers) {
			AttributeTable signedAttributes = signer.getSignedAttributes();
			Attribute messageDigest = signedAttributes == null ? null : signedAttributes.get(CMSAttributes.messageDigest);
			if (messageDigest == null) {
				throw new CoreException("signer without message digest", new IllegalArgumentException(MISMATCH));
			}
			byte[] expected = ASN1OctetString.getInstance(messageDigest.getAttrValues().getObjectAt(0)).getOctets();
			if (!MessageDigest.isEqual(expected, digest(signer, content))) {
				throw new CoreException("content does not match the detached signature",
						new IllegalArgumentException(MISMATCH));
			}
		}
	}

	private static byte[] digest(SignerInformation signer, StreamDocument content) throws CoreException {
		try {
			DigestCalculator calculator = new JcaDigestCalculatorProviderBuilder().build()
					.get(signer.getDigestAlgorithmID());
			try (InputStream in = content.getInputStream(); OutputStream out = calculator.getOutputStream()) {
				in.transferTo(out);
			}
			return calculator.getDigest();
		} catch (IOException | OperatorCreationException e) {
			throw new CoreException("content digest failed: " + e.getMessage(), e);
		}
	}
}
