// Stand-in for the maker's certificate library (de.dalrefen.ci): an X.509 attribute certificate, parsed with BouncyCastle.
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.BSource;
import de.dalrefen.ci.asn1.ParseException;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.Holder;
import org.bouncycastle.asn1.x509.V2Form;

public class AttributeCertificate implements FlatCertificate {

	private final byte[] encoded;
	private final org.bouncycastle.asn1.x509.AttributeCertificate cert;
	private final Extensions extensions;

	/**
	 * @param source the DER encoding
	 * @throws ParseException if the bytes are no attribute certificate
	 */
	public AttributeCertificate(BSource source) throws ParseException {
		encoded = source.readAllBytes();
		try {
			cert = org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(ASN1Primitive.fromByteArray(encoded));
			if (cert == null) {
				throw new IOException("empty");
			}
		} catch (IOException | RuntimeException e) {
			throw new ParseException("no attribute certificate", e);
		}
		org.bouncycastle.asn1.x509.Extensions exts = cert.getAcinfo().getExtensions();
		extensions = exts == null ? null : new Extensions(exts);
	}

	public AttributeCertificateInfo getAttributeCertificateInfo() {
		return new AttributeCertificateInfo(cert.getAcinfo());
	}

	private GeneralNames issuerNames() {
		ASN1Encodable issuer = cert.getAcinfo().getIssuer().getIssuer();
		return issuer instanceof V2Form ? ((V2Form) issuer).getIssuerName() : GeneralNames.getInstance(issuer);
	}

	/** The holder's common name, or null. */
	@Override
	public String getSubjectCommonName() {
		Subject s = getAttributeCertificateInfo().getSubject();
		return s instanceof Name ? ((Name) s).getCommonName() : null;
	}

	@Override
	public Name getIssuer() {
		return Name.of(issuerNames());
	}

	@Override
	public Date getNotAfter() {
		return new Time(cert.getAcinfo().getAttrCertValidityPeriod().getNotAfterTime()).getDate();
	}

	/** A Common PKI restriction as attribute or as extension. */
	@Override
	public boolean hasCommonPKIrestrictions() {
		for (ASN1Encodable a : cert.getAcinfo().getAttributes()) {
			if (ISISMTTObjectIdentifiers.id_isismtt_at_restriction.equals(Attribute.getInstance(a).getAttrType())) {
				return true;
			}
		}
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
		org.bouncycastle.asn1.x509.AttributeCertificateInfo info = cert.getAcinfo();
		rows.section(rows.text("flat.general"));
		rows.row(rows.text("flat.version"), "V" + info.getVersion().getValue().add(java.math.BigInteger.ONE));
		rows.row(rows.text("flat.serialnumber"), FlatRows.serial(info.getSerialNumber().getValue()));
		rows.row(rows.text("flat.signaturealgorithm"), rows.algorithm(cert.getSignatureAlgorithm()));
		rows.section(rows.text("flat.holder"));
		Holder holder = info.getHolder();
		if (holder.getBaseCertificateID() != null) {
			rows.generalNames(holder.getBaseCertificateID().getIssuer());
			rows.row(rows.text("flat.serialnumber"), FlatRows.serial(holder.getBaseCertificateID().getSerial().getValue()));
		}
		if (holder.getEntityName() != null) {
			rows.generalNames(holder.getEntityName());
		}
		rows.section(rows.text("flat.issuer"));
		rows.generalNames(issuerNames());
		rows.section(rows.text("flat.validity"));
		rows.row(rows.text("flat.validity.notbefore"), rows.time(new Time(info.getAttrCertValidityPeriod().getNotBeforeTime())));
		rows.row(rows.text("flat.validity.notafter"), rows.time(new Time(info.getAttrCertValidityPeriod().getNotAfterTime())));
		rows.section(rows.text("flat.attributes"));
		for (ASN1Encodable a : info.getAttributes()) {
			Attribute attr = Attribute.getInstance(a);
			for (ASN1Encodable v : attr.getAttrValues()) {
				rows.row(rows.oidName(attr.getAttrType()), FlatRows.value(v));
			}
		}
		rows.extensions(info.getExtensions());
		rows.fingerprints(encoded);
		return rows.getPairs();
	}
}
