// Stand-in for the maker's certificate library (de.dalrefen.ci): one admission of the Common PKI admission syntax.
package de.dalrefen.ci.asn1.x509;

import java.util.ArrayList;
import java.util.List;

public class Admissions {

	private final List<ProfessionInfo> professionInfos = new ArrayList<>();

	Admissions(org.bouncycastle.asn1.isismtt.x509.Admissions admissions) {
		for (org.bouncycastle.asn1.isismtt.x509.ProfessionInfo pi : admissions.getProfessionInfos()) {
			professionInfos.add(new ProfessionInfo(pi));
		}
	}

	public List<ProfessionInfo> getProfessionInfos() {
		return professionInfos;
	}
}
