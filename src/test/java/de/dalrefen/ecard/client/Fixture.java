package de.dalrefen.ecard.client;

import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.XMLSignatureType;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.sign.control.step.Sign;
import de.dalrefen.ecard.client.sign.gui.SignProcessHelper;
import de.dalrefen.ecard.client.sign.model.formular.process.impl.SignFormular;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Shared start for the tests, as the program starts: a config folder of its own (never the user's),
 * Document, Config.init, the security providers and the process settings. Dialogs the steps show
 * are switched off ("all") or answered by a helper thread. Keys are made here at run time: a
 * self-signed signer (PKCS#12, also the only trust anchor) and an expired certificate.
 */
public final class Fixture {

	public static final char[] PIN = "geheim".toCharArray();
	public static File home;
	public static KeyPair keys;
	public static X509Certificate cert;
	public static X509Certificate expired;
	public static File p12;
	/** Texts of the dialogs the helper thread answered. */
	public static final List<String> dialogs = new CopyOnWriteArrayList<>();
	/** The file the next file chooser gets; null cancels it. */
	public static volatile File chooserAnswer;
	/** The files the next file chooser with multi-selection gets, before chooserAnswer; null: none. */
	public static volatile File[] chooserAnswers;
	/** The text of the button the next dialogs get where they have one; null: their first button. */
	public static volatile String buttonAnswer;

	private static boolean started;

	/** Dialogs seen showing, and those whose own "shown" event has been handled (event thread only). */
	private static final Set<Window> SEEN = Collections.newSetFromMap(new WeakHashMap<>());
	private static final Set<Window> READY = Collections.newSetFromMap(new WeakHashMap<>());

	private Fixture() {
	}

	public static synchronized void init() throws Exception {
		if (started) {
			return;
		}
		home = Files.createTempDirectory("boreum-test").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(home)));
		System.setProperty("BoreumConfigFolder", home.getPath());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		long day = 86_400_000L;
		long now = System.currentTimeMillis();
		cert = certificate("CN=Erika Muster,O=Test,C=DE", "CN=Erika Muster,O=Test,C=DE", now - day, now + 365 * day);
		expired = certificate("CN=Max Alt,O=Test,C=DE", "CN=Boreum Test CA,O=Test,C=DE", now - 30 * day, now - day);
		p12 = new File(home, "signer.p12");
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("signer", keys.getPrivate(), PIN, new java.security.cert.Certificate[] {cert});
		try (OutputStream out = new FileOutputStream(p12)) {
			store.store(out, PIN);
		}
		File trust = new File(home, "trust.p12");
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("signer", cert);
		try (OutputStream out = new FileOutputStream(trust)) {
			trustStore.store(out, PIN);
		}
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PIN));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		Document document = Document.getInstance();
		Config.init(null, false);
		Config.getSecurityProvider();
		document.getProcessFactory().setProperties(Config.getInstance().getProcessProperties());
		Config.getInstance().addSuppressedRedundantDialog("all");

		Thread answerer = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				SwingUtilities.invokeLater(Fixture::answerDialogs);
			}
		}, "dialog-answerer");
		answerer.setDaemon(true);
		answerer.start();
		started = true;
	}

	private static X509Certificate certificate(String subject, String issuer, long from, long to) throws Exception {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(from), new Date(to), new X500Name(subject), keys.getPublic());
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/** A CMS signature of the signer over the content; encapsulate=false gives a detached one. */
	public static byte[] cms(byte[] content, boolean encapsulate) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return generator.generate(new CMSProcessableByteArray(content), encapsulate).getEncoded();
	}

	/**
	 * A sign request as the program runs it: fill the form with the files (target null: beside
	 * them), show the process, put the key in, run beforeRun (if any), then the Sign step handing
	 * its results on to next.
	 */
	public static List<WorkingResult> sign(KeyProvider key, SignatureType type, BooleanTriState timestamp,
			File target, Runnable beforeRun, SubsequentProcess next, File... files) {
		Document document = Document.getInstance();
		document.setCurrentFrameworkState(FrameworkState.online);
		SignFormular form = (SignFormular) new SignProcessHelper().fillSignFormular(null,
				Stream.of(files).map(File::getAbsolutePath).toArray(String[]::new),
				target == null ? TargetFolderType.sameAsSourceFolder : TargetFolderType.oneSpecial,
				target == null ? "" : target.getPath(), type, PDFSignatureType.pdfInline, "Prüfung", "Berlin",
				XMLSignatureType.xmlInline, timestamp, true);
		if (!document.getProcessFactory().getProcessChoose().showProcess(SignProcess.PROCESS_NAME)) {
			throw new IllegalStateException("sign process not shown");
		}
		form.getKeyProvider(KeyUsage.SIGN).forEach(old -> form.removeKeyProvider(old, KeyUsage.SIGN));
		form.addKeyProvider(key, KeyUsage.SIGN);
		Sign step = (Sign) document.getProcessFactory().getProcess(SignProcess.PROCESS_NAME).getSteps().stream()
				.filter(Sign.class::isInstance).findFirst().get();
		if (beforeRun != null) {
			beforeRun.run();
		}
		document.setCurrentFrameworkState(FrameworkState.processing);
		step.run(next);
		return document.getWorkingResults();
	}

	/** An A4 PDF with one page per given rotation. */
	public static File pdf(File file, int... rotations) throws Exception {
		try (PDDocument document = new PDDocument()) {
			for (int rotation : rotations) {
				PDPage page = new PDPage(PDRectangle.A4);
				page.setRotation(rotation);
				document.addPage(page);
			}
			document.save(file);
		}
		return file;
	}

	/** Runs on the event thread: a file chooser gets chooserAnswer, any other dialog its first button. */
	private static void answerDialogs() {
		for (Window window : Window.getWindows()) {
			if (!(window instanceof JDialog) || !window.isShowing()) {
				SEEN.remove(window);
				READY.remove(window);
				continue;
			}
			// the dialog's own "shown" event, which resets a JOptionPane's answer, is queued when it
			// shows: what is queued after it is handled later
			if (SEEN.add(window)) {
				SwingUtilities.invokeLater(() -> READY.add(window));
			}
			if (!READY.contains(window)) {
				continue;
			}
			JFileChooser chooser = find(window, JFileChooser.class);
			if (chooser != null) {
				File[] answers = chooserAnswers;
				if (answers != null && chooser.isMultiSelectionEnabled()) {
					chooserAnswers = null;
					chooser.setSelectedFiles(answers);
					chooser.approveSelection();
					continue;
				}
				File answer = chooserAnswer;
				chooserAnswer = null;
				if (answer != null) {
					chooser.setSelectedFile(answer);
					chooser.approveSelection();
				} else {
					chooser.cancelSelection();
				}
				continue;
			}
			StringBuilder text = new StringBuilder(((JDialog) window).getTitle()).append(':');
			collectText(window, text);
			dialogs.add(text.toString());
			JButton button = buttonAnswer == null ? null : button(window, buttonAnswer);
			if (button == null) {
				button = find(window, JButton.class);
			}
			if (button != null) {
				button.doClick();
			} else {
				window.dispose();
			}
		}
	}

	private static void collectText(Container container, StringBuilder text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JLabel && ((JLabel) component).getText() != null) {
				text.append(' ').append(((JLabel) component).getText());
			} else if (component instanceof JTextComponent) {
				text.append(' ').append(((JTextComponent) component).getText());
			}
			if (component instanceof Container) {
				collectText((Container) component, text);
			}
		}
	}

	/** The button with the text (or the name of its action), depth first, or null. */
	public static JButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton && (text.equals(((JButton) component).getText())
					|| ((JButton) component).getAction() != null
							&& text.equals(((JButton) component).getAction().getValue(Action.NAME)))) {
				return (JButton) component;
			}
			JButton found = component instanceof Container ? button((Container) component, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first component of the type (a button only with a text), depth first. */
	public static <T extends Component> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (!(component instanceof AbstractButton)
					|| ((AbstractButton) component).getText() != null && !((AbstractButton) component).getText().isEmpty())) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
