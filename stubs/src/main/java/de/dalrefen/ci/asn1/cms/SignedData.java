// Stand-in for the maker's certificate library (de.dalrefen.ci): the SignedData of a CMS container.
package de.dalrefen.ci.asn1.cms;

public class SignedData {

	private final EncapsulatedContentInfo encapsulatedContentInfo;

	SignedData(org.bouncycastle.asn1.cms.SignedData signedData) {
		encapsulatedContentInfo = new EncapsulatedContentInfo(signedData.getEncapContentInfo());
	}

	public EncapsulatedContentInfo getEncapsulatedContentInfo() {
		return encapsulatedContentInfo;
	}
}
