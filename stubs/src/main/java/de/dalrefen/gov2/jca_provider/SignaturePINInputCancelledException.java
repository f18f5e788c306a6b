// Stand-in for the maker's smart-card JCA provider (not available; a device):
// the PIN entry was cancelled.
package de.dalrefen.gov2.jca_provider;

public class SignaturePINInputCancelledException extends SignaturePinRelatedException {

	private static final long serialVersionUID = 1L;

	public SignaturePINInputCancelledException(String message) {
		super(message);
	}
}
