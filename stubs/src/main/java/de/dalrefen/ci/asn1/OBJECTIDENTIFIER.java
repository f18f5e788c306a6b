// Stand-in for the maker's certificate library (de.dalrefen.ci): an ASN.1 object identifier.
package de.dalrefen.ci.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Equal when the dotted values are equal.
 */
public final class OBJECTIDENTIFIER {

	private final String id;

	private OBJECTIDENTIFIER(String id) {
		this.id = id;
	}

	/**
	 * @throws IllegalArgumentException if the text is no object identifier
	 */
	public static OBJECTIDENTIFIER valueOf(String oid) {
		return new OBJECTIDENTIFIER(new ASN1ObjectIdentifier(oid).getId());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OBJECTIDENTIFIER && id.equals(((OBJECTIDENTIFIER) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
