// Stand-in for the maker's certificate library (de.dalrefen.ci): the signed content of a CMS SignedData.
package de.dalrefen.ci.asn1.cms;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;

public class EncapsulatedContentInfo {

	private final ASN1Encodable content;

	EncapsulatedContentInfo(ContentInfo contentInfo) {
		content = contentInfo.getContent();
	}

	/**
	 * Writes the signed content (the octets of eContent).
	 *
	 * @throws IOException if the signature is detached or the content cannot be written
	 */
	public void writeContent(OutputStream out) throws IOException {
		if (content == null) {
			throw new IOException("no encapsulated content (detached signature)");
		}
		out.write(ASN1OctetString.getInstance(content).getOctets());
	}
}
