/*
 * Drives a running program from outside in several ways: a second JVM launched with command-line
 * arguments, sign and verify requests on a shared Signer window, a SOAP request to a published
 * service, and a port broker run in a JVM of its own. signer() makes one window lazily and saves
 * the Document's frame and single-instance handler, and restore puts them back after all tests.
 * Between launches, arguments pass through a Preferences node that the window's poll empties;
 * taken and waitForPoll watch that poll from outside. The class is skipped without a display, and
 * each test has 90 seconds.
 */
package de.dalrefen.ecard.client.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.GUIClientStarter;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.control.process.RootProcessName;
import de.dalrefen.ecard.client.decrypt.JobSupport;
import de.dalrefen.ecard.client.gui.Signer;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkInstanceHandler;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.ProcessFileSeen;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.sign.model.formular.process.SignProcessFormular;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyProcess;
import de.dalrefen.ecard.client.verify.model.formular.process.VerifyProcessFormular;
import de.dalrefen.ecard.client.webservice.client.service.ports.Application;
import de.dalrefen.ecard.client.webservice.client.service.ports.PortUtils;
import de.dalrefen.ecard.client.webservice.dynamic.SignRequest;
import de.dalrefen.ecard.client.webservice.dynamic.VerifyRequest;
import de.dalrefen.ecard.client.webservice.service.ports.MultiClient;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A second launch hands its arguments to the running program; the request beans; the SOAP
 * service at /signer and the port broker for terminal servers.
 */
@Timeout(90)
class ShellTest {

	/**
	 * Made once on the event thread and shared by all tests; it stays null until the first
	 * signer() call.
	 */
	private static Signer signer;

	/**
	 * Saved before the window is made, for restore to put back.
	 */
	private static JFrame frameBefore;

	private static FrameworkInstanceHandler handlerBefore;

	@BeforeAll
	static void start() throws Exception {
		// The Signer window needs a display, so every test is skipped when there is none.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		JobSupport.init();
	}

	/** Gives the other tests the program as it was: window and instance handler. */
	@AfterAll
	static void restore() throws Exception {
		// Only if a window was made: waits until its poll stops so disposing does not race it,
		// disposes on the event thread, then restores the saved frame and handler.
		if (signer != null) {
			waitForPoll();
			SwingUtilities.invokeAndWait(() -> signer.getSignerFrame().dispose());
			Document.getInstance().setFrame(frameBefore);
			Document.getInstance().setSingleInstanceHandler(handlerBefore);
		}
		// The message node is removed in every case, so no leftover arguments remain in the shared
		// preferences.
		messages().removeNode();
	}

	private static Preferences messages() {
		return Preferences.userRoot().node("de/drariren/boreum/dynamic_message");
	}

	/** The running program's window, made once (its poll keeps running). */
	private static Signer signer() throws Exception {
		// The Document's state is saved only on the first call, before the Signer replaces it.
		// Every call switches back to the root process, so each test starts from there.
		if (signer == null) {
			frameBefore = Document.getInstance().getFrame();
			handlerBefore = Document.getInstance().getSingleInstanceHandler();
			SwingUtilities.invokeAndWait(() -> signer = new Signer(false, null));
		}
		Document.getInstance().getProcessFactory().getProcessChoose().showProcess(RootProcessName.getInstance());
		return signer;
	}

	private static List<String> files(List<? extends ProcessFileSeen> selected) {
		// Absolute paths, so lists built from resolved test paths can be compared with the forms.
		return selected.stream().map(file -> file.getFile().getAbsolutePath()).collect(Collectors.toList());
	}

	/**
	 * Polls every 100 ms with no limit of its own; the class timeout ends a wait whose condition
	 * never comes true.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		while (!condition.getAsBoolean()) {
			Thread.sleep(100);
		}
	}

	/** Waits until the running program's poll has ended its current run. */
	private static void waitForPoll() throws InterruptedException {
		// The poll counts as running while any thread has a frame of a nested or anonymous class
		// of Signer, whose names begin with "Signer$", on its stack.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(Signer.class.getName() + "$")));
	}

	/** Starts a program of this build in a JVM of its own, in the folder of its log. */
	private static Process java(Path log, String... args) throws IOException {
		// Uses the java binary of the current JVM with the class path Surefire sets, or else the
		// JVM's own class path, so the child runs the same build.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		command.addAll(Arrays.asList(args));
		// Output and errors go together into the log file, and the child's working folder is the
		// log's folder.
		return new ProcessBuilder(command).directory(log.getParent().toFile()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed before returning, so the
		// port may be taken again before it is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** True once the running program's poll took the message (or there is none). */
	private static boolean taken() {
		try {
			Preferences root = Preferences.userRoot();
			String path = "de/drariren/boreum/dynamic_message";
			if (root.nodeExists(path)) {
				// sync reloads the node from the backing store so that changes made by the other
				// JVM are seen.
				root.node(path).sync();
				return root.node(path).keys().length == 0;
			}
			return true;
		} catch (BackingStoreException | IllegalStateException e) {
			// A store error, or a node removed meanwhile, counts as not taken yet, and the caller
			// keeps polling.
			return false;
		}
	}

	@Test
	void verifyIsRefusedAndASecondLaunchHandsSignFilesToTheRunningProgram(@TempDir Path dir) throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "A").toFile();
		// args holds "-sign" and then the bare names 10.txt down to 1.txt; expected holds their
		// full paths in the same order.
		List<String> args = new ArrayList<>(List.of("-sign"));
		List<String> expected = new ArrayList<>();
		for (int i = 10; i > 0; i--) {
			// eleven arguments: their keys must sort as numbers do
			args.add(Files.writeString(dir.resolve(i + ".txt"), "B").getFileName().toString());
			expected.add(dir.resolve(i + ".txt").toString());
		}
		// With no arguments, start returns true only for the first instance, which this test's
		// program must be.
		assertTrue(RunningInstance.start(new String[0]), "the test's program is the first instance");
		signer();
		ProcessFactory factory = Document.getInstance().getProcessFactory();
		VerifyProcessFormular verify = (VerifyProcessFormular) factory
				.getProcessesFormular(factory.getProcess(VerifyProcess.PROCESS_NAME));
		// Saved so the test can show later that the stale -verify message left the verify form
		// unchanged.
		List<String> verifyFiles = files(verify.getSelectedFiles());

		// while the program is still starting, one launch left "-verify" with more files than the
		// next launch hands over, and the next launch comes before that message is read
		FrameworkState state = Document.getInstance().getCurrentFrameworkState();
		// The original state is saved here and restored after the second launch has had up to
		// three seconds.
		Document.getInstance().setCurrentFrameworkState(FrameworkState.starting);
		Preferences message = messages();
		// Key 00000 holds the command, and keys 00001 to 00011 (args.size() is 11) each hold the
		// same file. Five-digit padding makes string order match number order.
		message.put("00000", "-verify");
		for (int i = 0; i < args.size(); i++) {
			message.put(String.format("%05d", i + 1), a.getAbsolutePath());
		}
		// flush writes the node to the backing store so the second JVM can read it.
		message.flush();
		// The child runs headless with this JVM's config folder and preferences root, so both
		// share the message node, and it gets -sign and the ten names.
		List<String> command = new ArrayList<>(List.of("-Djava.awt.headless=true",
				"-DBoreumConfigFolder=" + System.getProperty("BoreumConfigFolder"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				GUIClientStarter.class.getName()));
		command.addAll(args);
		// Its working folder is dir, so the bare file names resolve to the files written there.
		Process second = java(dir.resolve("second.log"), command.toArray(new String[0]));
		try {
			// The result of this wait is ignored; it only gives the launch time while the program
			// still reports starting.
			second.waitFor(3, TimeUnit.SECONDS);
			Document.getInstance().setCurrentFrameworkState(state);
			assertTrue(second.waitFor(45, TimeUnit.SECONDS), "the second launch ends");
			// Any other exit value fails the test, with the second launch's log as the message.
			assertEquals(0, second.exitValue(), Files.readString(dir.resolve("second.log")));
		} finally {
			second.destroy();
		}
		// Right after the launch, root is still active and the verify form still holds its old
		// files, so the -verify message was not applied.
		assertEquals(RootProcessName.getInstance(), factory.getProcessChoose().getActiveProcess());
		assertEquals(verifyFiles, files(verify.getSelectedFiles()));
		SignProcessFormular sign = (SignProcessFormular) factory
				.getProcessesFormular(factory.getProcess(SignProcess.PROCESS_NAME));
		// Sign becomes active only after the poll has taken the message and emptied the node.
		waitFor(() -> taken() && SignProcess.PROCESS_NAME.equals(factory.getProcessChoose().getActiveProcess()));
		assertEquals(expected, files(sign.getSelectedFiles()));
		// it shows the window off the event thread (reported): nothing else may touch it meanwhile
		waitForPoll();
	}

	@Test
	void signRequestFillsTheFormAndASecondOneAddsToTheOpenForm(@TempDir Path dir) throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "A").toFile();
		File c = Files.writeString(dir.resolve("c.txt"), "C").toFile();
		File target = Files.createDirectory(dir.resolve("ziel")).toFile();
		Signer running = signer();

		SignRequest first = new SignRequest();
		first.setInputFiles(new String[] {a.getPath()});
		SignRequest second = new SignRequest();
		second.setInputFiles(new String[] {c.getPath()});
		second.setTargetFolderType(TargetFolderType.oneSpecial);
		second.setOutputFolder(target.getPath());
		second.setSignatureType(SignatureType.envelopedPKCS7);
		// on the event thread: from another thread showSigner's font update races the painting
		boolean[] shown = new boolean[2];
		// Both requests run in one event-thread task. The second adds its file to the form the
		// first opened and sets the target folder and signature type shown afterwards.
		SwingUtilities.invokeAndWait(() -> {
			shown[0] = running.signRequest(first);
			shown[1] = running.signRequest(second);
		});
		assertTrue(shown[0] && shown[1]);

		ProcessFactory factory = Document.getInstance().getProcessFactory();
		SignProcessFormular sign = (SignProcessFormular) factory
				.getProcessesFormular(factory.getProcess(SignProcess.PROCESS_NAME));
		assertEquals(List.of(a.getAbsolutePath(), c.getAbsolutePath()), files(sign.getSelectedFiles()));
		assertEquals(TargetFolderType.oneSpecial, sign.getTargetFolderType());
		assertEquals(target.getPath(), sign.getTargetFolder());
		assertEquals(SignatureType.envelopedPKCS7, sign.getSignatureType());
		assertTrue(signer.getSignerFrame().isVisible());
	}

	@Test
	void soapSignRequestAtSignerFillsTheSignForm(@TempDir Path dir) throws Exception {
		File a = Files.writeString(dir.resolve("soap.txt"), "S").toFile();
		signer();
		// Without a licence startIfLicensed returns null, so the service is published directly
		// below.
		assertNull(SignerService.startIfLicensed(), "not licensed: not started");
		int port = freePort();
		// SERVICEPORT is set only around publish and cleared in finally; the request below is sent
		// to that port.
		System.setProperty("SERVICEPORT", String.valueOf(port));
		Endpoint endpoint;
		try {
			endpoint = SignerService.publish();
		} finally {
			System.clearProperty("SERVICEPORT");
		}
		HttpResponse<String> answer;
		try {
			// A SOAP envelope for the sign operation with one input file and the envelopedPKCS7
			// signature type, posted to /signer.
			String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
					+ "<d:sign xmlns:d=\"drariren.service\"><signRequest><inputFiles>" + a.getPath() + "</inputFiles>"
					+ "<signatureType>envelopedPKCS7</signatureType></signRequest></d:sign></S:Body></S:Envelope>";
			answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/signer"))
					.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
					.POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
		} finally {
			// The endpoint is stopped even if sending fails, so the port is freed for other tests.
			endpoint.stop();
		}
		// On failure, the whole response body is the assertion message.
		assertTrue(answer.body().contains("<return>true</return>"), answer.body());
		ProcessFactory factory = Document.getInstance().getProcessFactory();
		SignProcessFormular sign = (SignProcessFormular) factory
				.getProcessesFormular(factory.getProcess(SignProcess.PROCESS_NAME));
		assertEquals(List.of(a.getAbsolutePath()), files(sign.getSelectedFiles()));
		assertEquals(SignatureType.envelopedPKCS7, sign.getSignatureType());
	}

	@Test
	void portBrokerGivesEachTerminalClientItsOwnPortOfItsRange(@TempDir Path dir) throws Exception {
		int first = freePort();
		String service = String.valueOf(freePort());
		// The broker runs in its own JVM, listening at the service port and given FIRSTPORT and a
		// PORTRANGE of 4.
		Process broker = java(dir.resolve("broker.log"), "-DSERVICEPORT=" + service, "-DFIRSTPORT=" + first,
				"-DPORTRANGE=4", MultiClient.class.getName());
		// a terminal server session: PortUtils asks the broker at SERVICEPORT
		System.setProperty("SERVICEPORT", service);
		System.setProperty("SESSIONNAME", "RDP-Tcp#1");
		try {
			// Waits until the broker answers; the class timeout ends the wait if it never starts.
			waitFor(() -> PortUtils.getMultiClientService() != null);
			// With first = 50000 as an example, PC-1 gets 50001 and PC-2 gets 50003, and PC-1
			// asking again gets 50001 back, so each client keeps one port.
			assertEquals(first + 1, portFor("PC-1"));
			assertEquals(first + 3, portFor("PC-2"));
			assertEquals(first + 1, portFor("PC-1"));
		} finally {
			broker.destroy();
			// CLIENTNAME is cleared too, since portFor sets it on each call.
			for (String name : List.of("SERVICEPORT", "SESSIONNAME", "CLIENTNAME")) {
				System.clearProperty(name);
			}
		}
	}

	/** The port of the integrated service for the client, as the program's publish asks for it. */
	private static int portFor(String client) {
		// The client name is read from the system property CLIENTNAME, which stays set until the
		// test's finally clears it.
		System.setProperty("CLIENTNAME", client);
		return PortUtils.generateSignerServiceWSDL(Application.DRARIREN_INTEGRATED_SIGNER, true).getPort();
	}

	@Test
	void verifyRequestIsRefusedBeforeAnyQuestion(@TempDir Path dir) throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "A").toFile();
		Signer running = signer();
		SignRequest sign = new SignRequest();
		sign.setInputFiles(new String[] {a.getPath()});
		boolean[] shown = new boolean[1];
		// A sign request first makes sign the active process, so the later check shows that the
		// refused verify request did not switch away from it.
		SwingUtilities.invokeAndWait(() -> shown[0] = running.signRequest(sign));
		assertTrue(shown[0]);
		VerifyRequest verify = new VerifyRequest();
		verify.setInputFiles(new String[] {a.getPath()});
		// Lifts the suppression named "all" so that any dialog shown is recorded in
		// Fixture.dialogs; finally adds it back.
		Config.getInstance().removeSuppressedElement("all");
		try {
			Fixture.dialogs.clear();

			// The refused request returns false, and the empty dialog list shows that no question
			// was asked first.
			assertFalse(new SignerService().verifyRequest(verify));

			assertEquals(List.of(), Fixture.dialogs);
		} finally {
			Config.getInstance().addSuppressedRedundantDialog("all");
		}
		assertEquals(SignProcess.PROCESS_NAME, Document.getInstance().getProcessFactory().getProcessChoose().getActiveProcess());
	}
}
