// Stand-in for the maker's smart-card JCA provider (not available; a device):
// the PIN retry counter is used up; the card is blocked.
package de.dalrefen.gov2.jca_provider;

public class SignatureRetryCounterExpiredException extends SignaturePinRelatedException {

	private static final long serialVersionUID = 1L;

	public SignatureRetryCounterExpiredException(String message) {
		super(message);
	}
}
