package de.dalrefen.ecard.client.gui.dialog;

import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ci_view.CIViewSwing;
import de.dalrefen.ecard.client.action.AbstractSignerAction;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Modaler Dialog, der ein Zertifikat anzeigt: Inhaber, Aussteller, Ablaufdatum
 * und die aufklappbaren Details, mit einem Knopf zum Speichern des Zertifikats.
 * Der Titel nennt die Verwendung des Schlüssels.
 */
public class CertificateDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Created by getMainPanel(), which AbstractDialog calls before the fields of this class are
	 * initialised; therefore it has no initialiser.
	 */
	private JPanel certificatePanel;

	public CertificateDialog(Frame owner, FlatCertificate certificate, KeyUsage keyUsage) {
		super(owner, true, keyUsage == null ? "dialog.certificate"
				: "dialog.certificate." + keyUsage.name().toLowerCase(Locale.ROOT));
		// Details open, all rows, validity against now, default locale.
		CIViewSwing view = new CIViewSwing(certificate, true, false, null, null);
		view.run();
		JScrollPane scrollPane = new JScrollPane(view.getView());
		scrollPane.setPreferredSize(new Dimension(600, 450));
		certificatePanel.add(scrollPane, BorderLayout.CENTER);
		// Saving needs the certificate, which getActions() (called by the super constructor) does not have yet.
		IconButton saveButton = new IconButton();
		saveButton.setAction(Document.getInstance().getActionFactory().createCertificateSaveAction(certificate));
		JPanel savePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		savePanel.add(saveButton);
		certificatePanel.add(savePanel, BorderLayout.SOUTH);
		// The text areas of the view move their carets while it is built and so scroll it to the end;
		// it opens at the top (subject, issuer, validity).
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				SwingUtilities.invokeLater(() -> scrollPane.getViewport().setViewPosition(new Point(0, 0)));
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	JComponent getMainPanel() {
		certificatePanel = new JPanel(new BorderLayout());
		return certificatePanel;
	}

	@Override
	String getContextHelp() {
		return null;
	}

	@Override
	List<AbstractSignerAction> getActions() {
		return Collections.singletonList(new CancelAction("dialog.certificate.close", this));
	}
}
