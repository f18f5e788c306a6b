// Stand-in for the maker's certificate library (de.dalrefen.ci): one statement of the QC statements extension.
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.asn1.OBJECTIDENTIFIER;

public class QCStatement {

	private final OBJECTIDENTIFIER oid;

	public QCStatement(org.bouncycastle.asn1.x509.qualified.QCStatement statement) {
		oid = OBJECTIDENTIFIER.valueOf(statement.getStatementId().getId());
	}

	public OBJECTIDENTIFIER getOID() {
		return oid;
	}
}
