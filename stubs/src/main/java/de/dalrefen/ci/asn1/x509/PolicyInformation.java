// Stand-in for the maker's certificate library (de.dalrefen.ci): one policy of the certificate policies extension.
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.asn1.OBJECTIDENTIFIER;

public class PolicyInformation {

	private final OBJECTIDENTIFIER policyId;

	public PolicyInformation(org.bouncycastle.asn1.x509.PolicyInformation policy) {
		policyId = OBJECTIDENTIFIER.valueOf(policy.getPolicyIdentifier().getId());
	}

	public OBJECTIDENTIFIER getCertPolicyId() {
		return policyId;
	}
}
