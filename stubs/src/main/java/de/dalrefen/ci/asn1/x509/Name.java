// Stand-in for the maker's certificate library (de.dalrefen.ci): an X.500 distinguished name (BouncyCastle X500Name).
package de.dalrefen.ci.asn1.x509;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Equal when the distinguished names are equal.
 */
public class Name implements Subject {

	private final X500Name name;

	Name(X500Name name) {
		this.name = name;
	}

	/** The first directory name, else an empty name. */
	static Name of(GeneralNames names) {
		if (names != null) {
			for (GeneralName gn : names.getNames()) {
				if (gn.getTagNo() == GeneralName.directoryName) {
					return new Name(X500Name.getInstance(gn.getName()));
				}
			}
		}
		return new Name(new X500Name(new org.bouncycastle.asn1.x500.RDN[0]));
	}

	X500Name toX500Name() {
		return name;
	}

	String getCommonName() {
		return FlatRows.attribute(name, BCStyle.CN);
	}

	/**
	 * The common name, else the organisation, else the organisational unit, else the whole name.
	 */
	@Override
	public String getDisplayName() {
		String s = getCommonName();
		if (s == null) {
			s = getOrganisation();
		}
		if (s == null) {
			s = FlatRows.attribute(name, BCStyle.OU);
		}
		return s == null ? name.toString() : s;
	}

	/**
	 * The organisation (O), or null.
	 */
	public String getOrganisation() {
		return FlatRows.attribute(name, BCStyle.O);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Name && name.equals(((Name) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
