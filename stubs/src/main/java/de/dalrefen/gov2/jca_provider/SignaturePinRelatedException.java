// Stand-in for the maker's smart-card JCA provider (not available; a device): base of the
// PIN errors that signing or decrypting with a card key can raise.
package de.dalrefen.gov2.jca_provider;

import java.security.SignatureException;

public class SignaturePinRelatedException extends SignatureException {

	private static final long serialVersionUID = 1L;

	public SignaturePinRelatedException(String message) {
		super(message);
	}
}
