// Stand-in for the maker's certificate library (de.dalrefen.ci): the QC statements extension (1.3.6.1.5.5.7.1.3).
package de.dalrefen.ci.asn1.x509.ext;

import de.dalrefen.ci.asn1.x509.Extension;
import de.dalrefen.ci.asn1.x509.QCStatement;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Wraps each statement of the extension's sequence, in order, in one returned list.
 */
public class QCStatementsExtension extends Extension {

	private final List<QCStatement> statements = new ArrayList<>();

	public QCStatementsExtension(org.bouncycastle.asn1.x509.Extension ext) {
		for (ASN1Encodable s : ASN1Sequence.getInstance(ext.getParsedValue())) {
			statements.add(new QCStatement(org.bouncycastle.asn1.x509.qualified.QCStatement.getInstance(s)));
		}
	}

	public List<QCStatement> getQCStatements() {
		return statements;
	}
}
