package de.dalrefen.ecard.client.decrypt;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Start and runs for the encrypt, decrypt, card and shell tests: the shared test start (its own
 * config folder, dialogs "all" suppressed, the others answered with their first button), a
 * Preferences root inside that folder, and the answer typed into every password or PIN field.
 */
public final class JobSupport {

	/** What a password or PIN field gets when it appears; null leaves fields alone. */
	private static volatile String answer;

	private static boolean started;

	private JobSupport() {
	}

	public static synchronized void init() throws Exception {
		if (started) {
			return;
		}
		Fixture.init();
		// the second-launch messages go to a Preferences root of the test, not the user's
		if (System.getProperty("java.util.prefs.userRoot") == null) {
			System.setProperty("java.util.prefs.userRoot",
					new File(System.getProperty("BoreumConfigFolder"), "prefs").getPath());
		}
		System.setProperty("java.util.prefs.syncInterval", "1");
		if (!GraphicsEnvironment.isHeadless()) {
			// filled as the field is added, before any dialog shows it; OK once the dialog opens
			Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
				String text = answer;
				if (text == null) {
					return;
				}
				if (event instanceof ContainerEvent && event.getID() == ContainerEvent.COMPONENT_ADDED
						&& ((ContainerEvent) event).getChild() instanceof JPasswordField) {
					((JPasswordField) ((ContainerEvent) event).getChild()).setText(text);
				} else if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog) {
					JDialog dialog = (JDialog) event.getSource();
					SwingUtilities.invokeLater(() -> {
						JButton ok = Fixture.find(dialog, JButton.class);
						if (dialog.isShowing() && ok != null && find(dialog, JPasswordField.class)) {
							ok.doClick();
						}
					});
				}
			}, AWTEvent.CONTAINER_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
		}
		started = true;
	}

	private static boolean find(Container container, Class<?> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) || component instanceof Container && find((Container) component, type)) {
				return true;
			}
		}
		return false;
	}

	/** Sets what the next password and PIN fields get (null: none). */
	public static void answer(String text) {
		answer = text;
	}

	/** A self-signed RSA certificate for the key pair. */
	public static X509Certificate certificate(KeyPair keys, String name) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(name),
				BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 86_400_000L), new X500Name(name),
				keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** Shows the process (its current form, as a request left it) and gives its step of the type. */
	public static <T extends Step> T show(ProcessName name, Class<T> type) {
		Document document = Document.getInstance();
		if (!document.getProcessFactory().getProcessChoose().showProcess(name)) {
			throw new IllegalStateException("process not shown: " + name);
		}
		return step(name, type);
	}

	public static <T extends Step> T step(ProcessName name, Class<T> type) {
		ProcessI process = Document.getInstance().getProcessFactory().getProcess(name);
		return type.cast(process.getSteps().stream().filter(type::isInstance).findFirst().orElseThrow());
	}

	/** Removes the keys the form kept from earlier runs. */
	public static void clearKeys(ProcessName name) {
		KeyProviderStep step = step(name, KeyProviderStep.class);
		step.getKeyProviderToUse().forEach(step::removeKeyProvider);
	}

	/** Runs the working step of the shown process as the program does, with the given answer. */
	public static List<WorkingResult> run(ProcessName name, String password) {
		WorkingStep step = step(name, WorkingStep.class);
		Document.getInstance().setCurrentFrameworkState(FrameworkState.processing);
		answer(password);
		try {
			step.run(null);
		} finally {
			answer(null);
		}
		return step.getWorkingResults();
	}
}
