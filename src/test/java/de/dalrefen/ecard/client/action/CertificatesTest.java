/*
 * Tests the certificate dialog and the show-file action against certificates and signed data built
 * by Fixture. The dialog test walks the Swing component tree with two recursive collectors, one
 * for the text areas holding the shown rows and one for buttons, then checks texts and the expiry
 * colour. Saving is answered through Fixture.chooserAnswer and the disk is polled because the
 * action runs later on the event thread. The show-file test writes a good and a tampered signed
 * file and checks which of them leaves extracted content in the step temp folder.
 */
package de.dalrefen.ecard.client.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.dalrefen.ci.asn1.x509.Certificate;
import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.gui.dialog.CertificateDialog;
import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.ProcessSignedFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Showing and saving certificates, showing the content of a signed file. */
class CertificatesTest {

	/**
	 * Foreground expected on a row of an expired certificate; no row of the valid certificate may
	 * have it.
	 */
	private static final Color EXPIRED_RED = new Color(160, 0, 0);

	@BeforeAll
	static void start() throws Exception {
		Fixture.init();
	}

	/**
	 * Depth-first collection of each JTextArea below the container; a text area is not searched
	 * further, and the filled list is returned so calls can be chained.
	 */
	private static List<JTextArea> rows(Container container, List<JTextArea> rows) {
		for (Component component : container.getComponents()) {
			if (component instanceof JTextArea) {
				rows.add((JTextArea) component);
			} else if (component instanceof Container) {
				rows(((Container) component), rows);
			}
		}
		return rows;
	}

	/**
	 * Creates the dialog on the event thread; a checked exception from the constructor is wrapped
	 * so the lambda can throw it, and invokeAndWait passes it on wrapped in
	 * InvocationTargetException.
	 */
	private static CertificateDialog dialog(X509Certificate certificate) throws Exception {
		CertificateDialog[] dialog = new CertificateDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				dialog[0] = new CertificateDialog(null, Certificate.forX509(certificate), KeyUsage.SIGN);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return dialog[0];
	}

	@Test
	void certificateDialogShowsHolderIssuerAndExpiryAndSavesTheDer(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CertificateDialog dialog = dialog(Fixture.expired);
		List<JTextArea> rows = rows(dialog.getContentPane(), new ArrayList<>());
		// Holder and issuer of the expired certificate must appear as whole row texts.
		assertTrue(rows.stream().anyMatch(row -> row.getText().equals("Max Alt")));
		assertTrue(rows.stream().anyMatch(row -> row.getText().equals("Boreum Test CA")));
		assertTrue(rows.stream().anyMatch(row -> EXPIRED_RED.equals(row.getForeground())));
		CertificateDialog validDialog = dialog(Fixture.cert);
		assertFalse(rows(validDialog.getContentPane(), new ArrayList<>()).stream()
				.anyMatch(row -> EXPIRED_RED.equals(row.getForeground())));
		validDialog.dispose();

		// Keeps the last button whose action is a CertificateSaveAction; stays null if there is
		// none.
		JButton saveButton = null;
		for (JButton button : buttons(dialog.getContentPane(), new ArrayList<>())) {
			if (button.getAction() instanceof CertificateSaveAction) {
				saveButton = button;
			}
		}
		// The chooser answer has no extension; the saved file is expected with .cer appended.
		File saved = dir.resolve("zertifikat.cer").toFile();
		Fixture.chooserAnswer = dir.resolve("zertifikat").toFile();
		JButton save = saveButton;
		// Runs the save on the event thread without waiting; the loop below polls up to 100 times
		// 100 ms, about ten seconds, until the file is as long as the DER encoding.
		SwingUtilities.invokeLater(() -> save.getAction().actionPerformed(new ActionEvent(save, 0, "save")));
		byte[] der = Fixture.expired.getEncoded();
		for (int i = 0; i < 100 && saved.length() < der.length; i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(dialog::dispose);
		// The saved bytes must equal the DER encoding exactly.
		assertArrayEquals(der, Files.readAllBytes(saved.toPath()));
	}

	/**
	 * Unlike rows, this also searches inside each button, since a JButton is a Container; every
	 * button at any depth is added.
	 */
	private static List<JButton> buttons(Container container, List<JButton> buttons) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton) {
				buttons.add((JButton) component);
			}
			if (component instanceof Container) {
				buttons(((Container) component), buttons);
			}
		}
		return buttons;
	}

	@Test
	void showFileExtractsTheSignedContentAndRefusesATamperedFile(@TempDir Path dir) throws Exception {
		// A base-36 timestamp makes the file names unique, so files left in the shared temp folder
		// by earlier runs cannot satisfy the checks.
		String id = Long.toString(System.nanoTime(), 36);
		byte[] content = "Inhalt des Vertrags".getBytes(StandardCharsets.UTF_8);
		byte[] signed = Fixture.cms(content, true);
		byte[] tampered = signed.clone();
		// ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset into the signed
		// data.
		String encoded = new String(tampered, StandardCharsets.ISO_8859_1);
		// Offset 7 is the last letter of the searched word, so the embedded content changes and no
		// longer matches its signature.
		tampered[encoded.indexOf("Vertrags") + 7] = 'x';
		File good = Files.write(dir.resolve("inhalt" + id + ".txt.p7m"), signed).toFile();
		File bad = Files.write(dir.resolve("falsch" + id + ".txt.p7m"), tampered).toFile();

		for (File file : new File[] {good, bad}) {
			// Both files go through the same show action, called directly on the test thread.
			Document.getInstance().getActionFactory().createShowFileAction(new ViewFilesAction(new ProcessSignedFile(file)))
					.actionPerformed(new ActionEvent(this, 0, "show"));
		}

		// Showing extracts the content under the name without .p7m; the tampered file must leave
		// nothing there.
		File extracted = new File(Step.getTempFolder(), "inhalt" + id + ".txt");
		assertArrayEquals(content, Files.readAllBytes(extracted.toPath()));
		assertFalse(new File(Step.getTempFolder(), "falsch" + id + ".txt").exists());
	}
}
