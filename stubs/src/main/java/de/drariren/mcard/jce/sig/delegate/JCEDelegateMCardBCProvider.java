// Stand-in for the maker's card-aware delegate provider (not available): a provider that offers
// BouncyCastle's algorithms under its own name, so that it can serve as the crypto provider of
// the BouncyCastle JSSE provider. Card keys are served by the "OCF" provider.
package de.drariren.mcard.jce.sig.delegate;

import java.security.Provider;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JCEDelegateMCardBCProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public JCEDelegateMCardBCProvider() {
		super("MCardBC", "1.0", "BouncyCastle algorithms (stand-in of the card delegate provider)");
		for (Map.Entry<Object, Object> entry : new BouncyCastleProvider().entrySet()) {
			String key = String.valueOf(entry.getKey());
			// The Provider.id entries name BC itself; this provider keeps its own.
			if (!key.startsWith("Provider.")) {
				put(key, entry.getValue());
			}
		}
	}
}
