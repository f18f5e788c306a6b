/*
 * Supplies the key provider, certificate and key usage that are currently selected, which
 * ShowCertificateAction reads when showing a certificate.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

public interface SelectedCertificateHandler {
	
	public KeyProvider getSelectedKeyProvider();
	public FlatCertificate getSelectedCertificate();
	public KeyUsage getKeyUsage();

}
