// Stand-in for the maker's certificate library (de.dalrefen.ci): an X.509 public-key certificate, parsed with BouncyCastle.
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.BSource;
import de.dalrefen.ci.asn1.ParseException;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;

public class Certificate implements FlatCertificate {

	private final byte[] encoded;
	private final org.bouncycastle.asn1.x509.Certificate cert;
	private final Extensions extensions;

	/**
	 * @param source the DER encoding
	 * @throws ParseException if the bytes are no X.509 certificate
	 */
	public Certificate(BSource source) throws ParseException {
		encoded = source.readAllBytes();
		try {
			cert = org.bouncycastle.asn1.x509.Certificate.getInstance(ASN1Primitive.fromByteArray(encoded));
			if (cert == null) {
				throw new IOException("empty");
			}
		} catch (IOException | RuntimeException e) {
			throw new ParseException("no X.509 certificate", e);
		}
		org.bouncycastle.asn1.x509.Extensions exts = cert.getTBSCertificate().getExtensions();
		extensions = exts == null ? null : new Extensions(exts);
	}

	public static Certificate forX509(X509Certificate cert) throws CertificateEncodingException, ParseException {
		return new Certificate(new BSource(cert.getEncoded()));
	}

	public TBSCertificate getTBSCertificate() {
		return new TBSCertificate(cert.getTBSCertificate());
	}

	@Override
	public Name getIssuer() {
		return new Name(cert.getIssuer());
	}

	@Override
	public String getSubjectCommonName() {
		return new Name(cert.getSubject()).getCommonName();
	}

	@Override
	public Date getNotAfter() {
		return new Time(cert.getEndDate().toASN1Primitive()).getDate();
	}

	@Override
	public boolean hasCommonPKIrestrictions() {
		return extensions != null && extensions.get(ISISMTTObjectIdentifiers.id_isismtt_at_restriction.getId()) != null;
	}

	@Override
	public Extensions getExtensions() {
		return extensions;
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}

	@Override
	public List<Pair> flatten(ResourceBundle res, boolean _short) {
		FlatRows rows = new FlatRows(res, _short);
		org.bouncycastle.asn1.x509.TBSCertificate tbs = cert.getTBSCertificate();
		rows.section(rows.text("flat.general"));
		rows.row(rows.text("flat.version"), "V" + tbs.getVersionNumber());
		rows.row(rows.text("flat.serialnumber"), FlatRows.serial(tbs.getSerialNumber().getValue()));
		rows.row(rows.text("flat.signaturealgorithm"), rows.algorithm(cert.getSignatureAlgorithm()));
		rows.section(rows.text("flat.subject"));
		rows.name(tbs.getSubject());
		rows.section(rows.text("flat.issuer"));
		rows.name(tbs.getIssuer());
		rows.section(rows.text("flat.validity"));
		rows.row(rows.text("flat.validity.notbefore"), rows.time(new Time(tbs.getStartDate().toASN1Primitive())));
		rows.row(rows.text("flat.validity.notafter"), rows.time(new Time(tbs.getEndDate().toASN1Primitive())));
		rows.publicKey(tbs.getSubjectPublicKeyInfo());
		rows.extensions(tbs.getExtensions());
		rows.fingerprints(encoded);
		return rows.getPairs();
	}
}
