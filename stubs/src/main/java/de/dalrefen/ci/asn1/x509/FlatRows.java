// Stand-in for the maker's certificate library (de.dalrefen.ci): builds the rows of Flattable.flatten (BouncyCastle ASN.1).
package de.dalrefen.ci.asn1.x509;

import de.dalrefen.ci.Flattable;
import de.dalrefen.ci.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * Rows for Flattable.flatten, labelled from the bundle de.dalrefen.ci.Flattable. A missing key is
 * shown as the key itself.
 */
final class FlatRows {

	private static final DefaultAlgorithmNameFinder ALGORITHMS = new DefaultAlgorithmNameFinder();

	/** Key usage bits in the order of RFC 5280; the bundle key is keyusage.&lt;index&gt;. */
	private static final int[] KEY_USAGE_BITS = { KeyUsage.digitalSignature, KeyUsage.nonRepudiation,
			KeyUsage.keyEncipherment, KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign,
			KeyUsage.cRLSign, KeyUsage.encipherOnly, KeyUsage.decipherOnly };

	/** Extensions shown value by value; others only as hex and not in the short form. */
	private static final Set<String> KNOWN_EXTENSIONS = new HashSet<>(Arrays.asList("2.5.29.14", "2.5.29.15",
			"2.5.29.17", "2.5.29.18", "2.5.29.19", "2.5.29.31", "2.5.29.32", "2.5.29.35", "2.5.29.37",
			"1.3.6.1.5.5.7.1.1", "1.3.6.1.5.5.7.1.3", "1.3.36.8.3.3", "1.3.36.8.3.8"));

	private final ResourceBundle res;
	private final boolean shortForm;
	private final List<Flattable.Pair> pairs = new ArrayList<>();

	FlatRows(ResourceBundle res, boolean shortForm) {
		this.res = res;
		this.shortForm = shortForm;
	}

	List<Flattable.Pair> getPairs() {
		return pairs;
	}

	String text(String key) {
		return res.containsKey(key) ? res.getString(key) : key;
	}

	/** A heading, after a spacer unless it is the first row. */
	void section(String label) {
		if (!pairs.isEmpty()) {
			pairs.add(new Flattable.Pair(null, null));
		}
		pairs.add(new Flattable.Pair(label, null));
	}

	/** A row; nothing when the value is null. */
	void row(String label, String value) {
		if (value != null) {
			pairs.add(new Flattable.Pair(label, value));
		}
	}

	String oidName(ASN1ObjectIdentifier oid) {
		String key = "oid." + oid.getId();
		return res.containsKey(key) ? res.getString(key) : oid.getId();
	}

	/** Name and dotted value, or the dotted value alone. */
	String oidText(ASN1ObjectIdentifier oid) {
		String key = "oid." + oid.getId();
		return res.containsKey(key) ? res.getString(key) + " (" + oid.getId() + ")" : oid.getId();
	}

	String algorithm(AlgorithmIdentifier alg) {
		String key = "oid." + alg.getAlgorithm().getId();
		return res.containsKey(key) ? res.getString(key) : ALGORITHMS.getAlgorithmName(alg);
	}

	String time(Time time) {
		Date d = time.getDate();
		if (d == null) {
			return Hex.replace(text("date.unparsable"), "XXX", time.getValueAsString());
		}
		return new SimpleDateFormat(text("dateformat.pattern.long")).format(d);
	}

	static String serial(BigInteger serial) {
		return serial + " (0x" + serial.toString(16).toUpperCase(Locale.ROOT) + ")";
	}

	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** Text of a string value; other values in BouncyCastle's notation. */
	static String value(ASN1Encodable value) {
		if (value instanceof ASN1String) {
			return ((ASN1String) value).getString();
		}
		return value.toASN1Primitive().toString();
	}

	/** The first value of the attribute type in the name, or null. */
	static String attribute(X500Name name, ASN1ObjectIdentifier type) {
		for (RDN rdn : name.getRDNs()) {
			for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
				if (type.equals(atv.getType())) {
					return atv.getValue() instanceof ASN1String ? ((ASN1String) atv.getValue()).getString()
							: IETFUtils.valueToString(atv.getValue());
				}
			}
		}
		return null;
	}

	/** One row per attribute of the name, labelled dn.&lt;symbol&gt; (e.g. dn.CN). */
	void name(X500Name name) {
		for (RDN rdn : name.getRDNs()) {
			for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
				String symbol = BCStyle.INSTANCE.oidToDisplayName(atv.getType());
				String label = symbol == null ? oidName(atv.getType()) : text("dn." + symbol);
				row(label, atv.getValue() instanceof ASN1String ? ((ASN1String) atv.getValue()).getString()
						: IETFUtils.valueToString(atv.getValue()));
			}
		}
	}

	/** One row per name, labelled gn.&lt;tag&gt;. */
	void generalNames(GeneralNames names) {
		for (GeneralName gn : names.getNames()) {
			row(text("gn." + gn.getTagNo()), generalName(gn));
		}
	}

	String generalName(GeneralName gn) {
		switch (gn.getTagNo()) {
		case GeneralName.directoryName:
			return X500Name.getInstance(gn.getName()).toString();
		case GeneralName.iPAddress:
			byte[] ip = ASN1OctetString.getInstance(gn.getName()).getOctets();
			try {
				return InetAddress.getByAddress(ip).getHostAddress();
			} catch (IOException e) {
				return hex(ip);
			}
		case GeneralName.registeredID:
			return oidText(ASN1ObjectIdentifier.getInstance(gn.getName()));
		case GeneralName.otherName:
			ASN1Sequence other = ASN1Sequence.getInstance(gn.getName());
			ASN1Encodable v = ASN1TaggedObject.getInstance(other.getObjectAt(1)).getExplicitBaseObject();
			return oidName(ASN1ObjectIdentifier.getInstance(other.getObjectAt(0))) + ": " + value(v);
		default:
			return value(gn.getName());
		}
	}

	void publicKey(SubjectPublicKeyInfo spki) {
		section(text("flat.publickey"));
		AlgorithmIdentifier alg = spki.getAlgorithm();
		row(text("flat.publickey.algorithm"), algorithm(alg));
		try {
			if (PKCSObjectIdentifiers.rsaEncryption.equals(alg.getAlgorithm())) {
				int bits = RSAPublicKey.getInstance(spki.parsePublicKey()).getModulus().bitLength();
				row(text("flat.publickey.size"), bits + " Bit");
			} else if (X9ObjectIdentifiers.id_ecPublicKey.equals(alg.getAlgorithm())
					&& alg.getParameters() instanceof ASN1ObjectIdentifier) {
				ASN1ObjectIdentifier curve = (ASN1ObjectIdentifier) alg.getParameters();
				X9ECParameters params = ECNamedCurveTable.getByOID(curve);
				String name = ECNamedCurveTable.getName(curve);
				row(text("flat.publickey.curve"), name == null ? curve.getId() : name);
				if (params != null) {
					row(text("flat.publickey.size"), params.getCurve().getFieldSize() + " Bit");
				}
			}
		} catch (IOException | RuntimeException e) {
			// the size stays unknown
		}
		if (!shortForm) {
			row(text("flat.publickey.value"), hex(spki.getPublicKeyData().getBytes()));
		}
	}

	void fingerprints(byte[] encoded) {
		if (shortForm) {
			return;
		}
		section(text("flat.fingerprints"));
		try {
			row("SHA-1", hex(MessageDigest.getInstance("SHA-1").digest(encoded)));
			row("SHA-256", hex(MessageDigest.getInstance("SHA-256").digest(encoded)));
		} catch (NoSuchAlgorithmException e) {
			// every JRE has both
		}
	}

	/** A section per extension; unknown ones only outside the short form. */
	void extensions(org.bouncycastle.asn1.x509.Extensions exts) {
		if (exts == null) {
			return;
		}
		for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
			boolean known = KNOWN_EXTENSIONS.contains(oid.getId());
			if (!known && shortForm) {
				continue;
			}
			org.bouncycastle.asn1.x509.Extension ext = exts.getExtension(oid);
			section(oidName(oid) + (ext.isCritical() ? " " + text("flat.extension.critical") : ""));
			int rows = pairs.size();
			try {
				if (known) {
					extension(oid.getId(), ext.getParsedValue());
				}
			} catch (RuntimeException e) {
				// shown as hex below
			}
			if (pairs.size() == rows) {
				row(text("flat.extension.value"), hex(ext.getExtnValue().getOctets()));
			}
		}
	}

	private void extension(String oid, ASN1Encodable v) {
		switch (oid) {
		case "2.5.29.14": // subject key identifier
			row(text("flat.extension.keyid"), hex(ASN1OctetString.getInstance(v).getOctets()));
			break;
		case "2.5.29.15": // key usage
			KeyUsage ku = KeyUsage.getInstance(v);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < KEY_USAGE_BITS.length; i++) {
				if (ku.hasUsages(KEY_USAGE_BITS[i])) {
					sb.append(sb.length() > 0 ? ", " : "").append(text("keyusage." + i));
				}
			}
			row(text("flat.extension.usage"), sb.toString());
			break;
		case "2.5.29.17": // subject alternative name
		case "2.5.29.18": // issuer alternative name
			generalNames(GeneralNames.getInstance(v));
			break;
		case "2.5.29.19": // basic constraints
			BasicConstraints bc = BasicConstraints.getInstance(v);
			row(text("flat.basicconstraints.ca"), text(bc.isCA() ? "flat.yes" : "flat.no"));
			if (bc.getPathLenConstraint() != null) {
				row(text("flat.basicconstraints.pathlen"), bc.getPathLenConstraint().toString());
			}
			break;
		case "2.5.29.31": // CRL distribution points
			for (DistributionPoint dp : CRLDistPoint.getInstance(v).getDistributionPoints()) {
				DistributionPointName dpn = dp.getDistributionPoint();
				if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME) {
					generalNames(GeneralNames.getInstance(dpn.getName()));
				} else if (dpn != null) {
					row(text("flat.crl.relative"), value(dpn.getName()));
				}
				if (dp.getCRLIssuer() != null) {
					row(text("flat.crl.issuer"), generalName(dp.getCRLIssuer().getNames()[0]));
				}
			}
			break;
		case "2.5.29.32": // certificate policies
			for (org.bouncycastle.asn1.x509.PolicyInformation pi : CertificatePolicies.getInstance(v).getPolicyInformation()) {
				row(text("flat.policy.id"), oidText(pi.getPolicyIdentifier()));
				ASN1Sequence qualifiers = pi.getPolicyQualifiers();
				for (int i = 0; qualifiers != null && i < qualifiers.size(); i++) {
					PolicyQualifierInfo pqi = PolicyQualifierInfo.getInstance(qualifiers.getObjectAt(i));
					if (PolicyQualifierId.id_qt_cps.equals(pqi.getPolicyQualifierId())) {
						row(text("flat.policy.cps"), DERIA5String.getInstance(pqi.getQualifier()).getString());
					} else if (PolicyQualifierId.id_qt_unotice.equals(pqi.getPolicyQualifierId())) {
						UserNotice un = UserNotice.getInstance(pqi.getQualifier());
						if (un.getExplicitText() != null) {
							row(text("flat.policy.notice"), un.getExplicitText().getString());
						}
					}
				}
			}
			break;
		case "2.5.29.35": // authority key identifier
			AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(v);
			if (aki.getKeyIdentifier() != null) {
				row(text("flat.extension.keyid"), hex(aki.getKeyIdentifier()));
			}
			if (aki.getAuthorityCertIssuer() != null) {
				generalNames(aki.getAuthorityCertIssuer());
			}
			if (aki.getAuthorityCertSerialNumber() != null) {
				row(text("flat.serialnumber"), serial(aki.getAuthorityCertSerialNumber()));
			}
			break;
		case "2.5.29.37": // extended key usage
			for (KeyPurposeId kp : ExtendedKeyUsage.getInstance(v).getUsages()) {
				row(text("flat.extension.purpose"), oidText(kp.toOID()));
			}
			break;
		case "1.3.6.1.5.5.7.1.1": // authority information access
			for (AccessDescription ad : AuthorityInformationAccess.getInstance(v).getAccessDescriptions()) {
				row(oidName(ad.getAccessMethod()), generalName(ad.getAccessLocation()));
			}
			break;
		case "1.3.6.1.5.5.7.1.3": // QC statements
			ASN1Sequence statements = ASN1Sequence.getInstance(v);
			for (int i = 0; i < statements.size(); i++) {
				row(text("flat.qcstatement"), oidText(QCStatement.getInstance(statements.getObjectAt(i)).getStatementId()));
			}
			break;
		case "1.3.36.8.3.3": // Common PKI admission
			for (Admissions adm : AdmissionSyntax.getInstance(v).getContentsOfAdmissions()) {
				for (ProfessionInfo pi : adm.getProfessionInfos()) {
					for (DirectoryString item : pi.getProfessionItems()) {
						row(text("flat.admission.profession"), item.getString());
					}
					row(text("flat.admission.registration"), pi.getRegistrationNumber());
				}
			}
			break;
		case "1.3.36.8.3.8": // Common PKI restriction
			row(text("flat.restriction"), DirectoryString.getInstance(v).getString());
			break;
		default:
			break;
		}
	}
}
