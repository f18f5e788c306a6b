// Stand-in for the maker's certificate library (de.dalrefen.ci): the Common PKI admission extension (1.3.36.8.3.3).
package de.dalrefen.ci.asn1.x509.ext;

import de.dalrefen.ci.asn1.x509.AdmissionSyntax;
import de.dalrefen.ci.asn1.x509.Extension;

public class AdmissionExtension extends Extension {

	private final AdmissionSyntax syntax;

	public AdmissionExtension(org.bouncycastle.asn1.x509.Extension ext) {
		syntax = new AdmissionSyntax(org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax.getInstance(ext.getParsedValue()));
	}

	public AdmissionSyntax getSyntax() {
		return syntax;
	}
}
