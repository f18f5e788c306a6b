// Stand-in for the maker's certificate library (de.dalrefen.ci): a profession of a Common PKI admission.
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.asn1.CharString;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.DirectoryString;

public class ProfessionInfo {

	private final List<CharString> professionItems = new ArrayList<>();

	ProfessionInfo(org.bouncycastle.asn1.isismtt.x509.ProfessionInfo info) {
		for (DirectoryString item : info.getProfessionItems()) {
			professionItems.add(new CharString(item.getString()));
		}
	}

	public List<CharString> getProfessionItems() {
		return professionItems;
	}
}
