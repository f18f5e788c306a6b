// Stand-in for the maker's smart-card JCA provider (not available; a device):
// the PIN entered is wrong (the retry counter went down by one).
package de.dalrefen.gov2.jca_provider;

public class SignatureWrongPINException extends SignaturePinRelatedException {

	private static final long serialVersionUID = 1L;

	public SignatureWrongPINException(String message) {
		super(message);
	}
}
