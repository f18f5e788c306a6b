// Stand-in for the maker's certificate library (de.dalrefen.ci): the certificate policies extension (2.5.29.32).
package de.dalrefen.ci.asn1.x509.ext;

import de.dalrefen.ci.asn1.x509.Extension;
import de.dalrefen.ci.asn1.x509.PolicyInformation;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.CertificatePolicies;

/**
 * Wraps each policy of the extension, in order, in one returned list.
 */
public class CertificatePoliciesExtension extends Extension {

	private final List<PolicyInformation> policies = new ArrayList<>();

	public CertificatePoliciesExtension(org.bouncycastle.asn1.x509.Extension ext) {
		for (org.bouncycastle.asn1.x509.PolicyInformation pi : CertificatePolicies.getInstance(ext.getParsedValue()).getPolicyInformation()) {
			policies.add(new PolicyInformation(pi));
		}
	}

	public List<PolicyInformation> getPolicyInformations() {
		return policies;
	}
}
