// Stand-in for the maker's smart-card JCA provider (not available; a device):
// the card holds no signature key yet.
package de.dalrefen.gov2.jca_provider;

public class SignatureNotYetInitializedException extends SignaturePinRelatedException {

	private static final long serialVersionUID = 1L;

	public SignatureNotYetInitializedException(String message) {
		super(message);
	}
}
