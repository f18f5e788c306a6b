// Stand-in for the maker's certificate library (de.dalrefen.ci): a CMS SignedData container read from a file (BouncyCastle ASN.1).
package de.dalrefen.ci.asn1.cms;

import de.dalrefen.ci.asn1.ParseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

public class CMSSignedData {

	private final SignedData signedData;

	/**
	 * @throws ParseException if the file cannot be read or holds no CMS SignedData
	 */
	public CMSSignedData(File file) throws ParseException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file));
				ASN1InputStream asn1 = new ASN1InputStream(in)) {
			ContentInfo ci = ContentInfo.getInstance(asn1.readObject());
			if (ci == null || !CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
				throw new ParseException("no CMS SignedData: " + file, null);
			}
			signedData = new SignedData(org.bouncycastle.asn1.cms.SignedData.getInstance(ci.getContent()));
		} catch (IOException | RuntimeException e) {
			throw new ParseException("unable to parse CMS SignedData: " + file, e);
		}
	}

	public SignedData getSignedData() {
		return signedData;
	}
}
