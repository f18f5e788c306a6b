/*
 * Opens a dialog for the certificate that the handler reports as selected. When none is selected,
 * it falls back to the selected key provider's certificate under its selected alias, or under its
 * default alias when none is selected, converted to a flat certificate. If no certificate results,
 * a failure message is shown instead of the dialog.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ci.asn1.ParseException;
import de.dalrefen.ci.asn1.x509.Certificate;
import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ecard.client.gui.dialog.CertificateDialog;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.security.cert.CertificateEncodingException;

public class ShowCertificateAction extends AbstractSignerAction {

private static final long serialVersionUID = 1L;

private static final String ACTION_NAME_KEY = "action.showCertificate";

/**
 * Asked again on each run, so the dialog reflects the current selection.
 */
private transient SelectedCertificateHandler certificateHandler;


protected ShowCertificateAction(Component parent, SelectedCertificateHandler handler) {
	super(ACTION_NAME_KEY, parent);
	setKeyAndIcon(true);
	this.certificateHandler = handler;
}

@Override
public void actionPerformed(ActionEvent e) {
	FlatCertificate selectedCertificate = certificateHandler.getSelectedCertificate();
	// The key usage is read even on the fallback path and passed to the dialog unchanged.
	KeyUsage keyUsage = certificateHandler.getKeyUsage();
	//Ist kein Zertifikat ausgewaehlt, das Zertifikat des KeyProviders verwenden.
	if (selectedCertificate == null) {
		//Hole das KeyProvider.
		KeyProvider selectedKeyProvider = certificateHandler.getSelectedKeyProvider();
		if (selectedKeyProvider != null) {
			//Zertifikat ermitteln
			String alias = selectedKeyProvider.getSelectedAlias();
			if (alias == null) {
				alias = selectedKeyProvider.getDefaultAlias();
			}
			try {
				selectedCertificate = Certificate.forX509(selectedKeyProvider.getCertificate(alias));
			} catch (CertificateEncodingException | ParseException e1) {
				// A conversion failure is only logged; the certificate stays null and the failure
				// message follows below.
				LOG.error(e1,e1);
			}
		}
	}
	if (selectedCertificate != null) {
		// The dialog's owner is the application frame from Document, not the action's parent
		// component.
		CertificateDialog certDialog = new CertificateDialog(Document.getInstance()
				.getFrame(), selectedCertificate, keyUsage);
		certDialog.setVisible(true);
	} else {
		Document
				.getInstance()
				.displayRedundantMessages(parent, "showcertificate.failure",
						1);
	}
}
}
