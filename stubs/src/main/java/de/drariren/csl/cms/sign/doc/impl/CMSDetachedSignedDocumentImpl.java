/*
 * Stand-in for the maker's signature library (csl): a detached CMS signature document (.p7s
 * without encapsulated content), parsed with BouncyCastle.
 */
package de.drariren.csl.cms.sign.doc.impl;

import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.util.SimpleDataHandler;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * A CMS SignedData whose content lies elsewhere.
 */
public class CMSDetachedSignedDocumentImpl {

	private final CMSSignedData signedData;

	/**
	 * Reads and closes the handler's stream.
	 *
	 * @throws CoreException when the data is no CMS signature or carries its content
	 */
	public CMSDetachedSignedDocumentImpl(SimpleDataHandler dataHandler) throws CoreException {
		try (InputStream in = dataHandler.getInputStream()) {
			signedData = new CMSSignedData(in.readAllBytes());
		} catch (IOException | CMSException | RuntimeException e) {
			throw new CoreException("no CMS signature: " + e.getMessage(), e);
		}
		if (signedData.getSignedContent() != null) {
			throw new CoreException("CMS signature is not detached");
		}
	}

	public CMSSignedData getSignedData() {
		return signedData;
	}
}
