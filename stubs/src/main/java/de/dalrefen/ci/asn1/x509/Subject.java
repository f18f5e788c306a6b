// Stand-in for the maker's certificate library (de.dalrefen.ci): whom a certificate names (a name, or issuer and serial of a base certificate).
package de.dalrefen.ci.asn1.x509;

public interface Subject {

	String getDisplayName();
}
