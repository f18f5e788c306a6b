package de.dalrefen.ecard.client.model.keyprovider;

/**
 * Marks a key provider whose key stays on a remote signing service. Its signature algorithm is
 * already the XML Signature URI the service signs with.
 */
public interface SignServiceInterface {
}
