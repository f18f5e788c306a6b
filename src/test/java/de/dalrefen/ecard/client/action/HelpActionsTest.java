/*
 * Tests the help menu actions that show and send the protocol, with logging switched on by
 * importing a generated settings file. Before the tests the level is set to debug and a unique
 * marker line is logged; both tests look for that marker, in the shown dialog text or in the mail
 * attachment. Sending goes to a minimal SMTP server on a free loopback port run on another thread,
 * whose address is given through the mail.smtp system properties only while the action runs. After
 * the tests the protocol level is set to none.
 */
package de.dalrefen.ecard.client.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.model.Document;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Hilfe → Protokoll anzeigen and Protokoll senden, with the protocol switched on by loaded settings. */
@Timeout(60)
class HelpActionsTest {

	/**
	 * nanoTime makes the marker unique per run, so text from earlier protocols cannot match.
	 */
	private static final String MARK = "Prüfmarke " + System.nanoTime();

	@BeforeAll
	static void start() throws Exception {
		Fixture.init();
		// The protocol is switched on first so that the marker logged next is written to it.
		protocol("debug");
		LogManager.getLogger(HelpActionsTest.class).info(MARK);
	}

	@AfterAll
	static void stop() throws Exception {
		protocol("none");
	}

	/** Loads settings with the protocol level and folder, as Datei → Einstellungen laden does. */
	private static void protocol(String level) throws Exception {
		// Besides the protocol level and folder, the file carries a process part like the one the
		// import is known to accept; the protocol folder lies under Fixture.home.
		File settings = Files.writeString(new File(Fixture.home, "protokoll.xml").toPath(), "<configuration><protocol><level>"
				+ level + "</level><file>" + new File(Fixture.home, "protokoll") + "</file></protocol>"
				+ "<process><sign><sign><x>1</x></sign></sign></process></configuration>").toFile();
		// The import must succeed, otherwise the level stays unchanged and the tests cannot find
		// the marker.
		assertTrue(((ImportConfigFileAction) Document.getInstance().getActionFactory().getImportConfigFileAction())
				.importFile(settings));
	}

	private static ActionEvent menu() {
		return new ActionEvent(HelpActionsTest.class, ActionEvent.ACTION_PERFORMED, "menu");
	}

	@Test
	void showProtocolShowsTheLogText() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Fixture.dialogs.clear();
		// The resulting dialog text must start with the protocol heading and contain the marker.
		SwingUtilities.invokeAndWait(
				() -> Document.getInstance().getActionFactory().createShowProtocolAction(true).actionPerformed(menu()));
		assertTrue(Fixture.dialogs.stream().anyMatch(text -> text.startsWith("Protokoll:") && text.contains(MARK)),
				Fixture.dialogs.toString());
	}

	@Test
	void sendProtocolMailsTheLogThroughTheSmtpServerOfTheSettings() throws Exception {
		// Port 0 picks a free port; a backlog of 1 is enough for the single connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The receiver runs on another thread so it can answer while the action sends from
			// this one.
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> receive(server));
			System.setProperty("mail.smtp.host", server.getInetAddress().getHostAddress());
			System.setProperty("mail.smtp.port", String.valueOf(server.getLocalPort()));
			try {
				Document.getInstance().getActionFactory().createSendProtocolAction(true).actionPerformed(menu());
			} finally {
				// Cleared right away so later code does not reach the test server.
				System.clearProperty("mail.smtp.host");
				System.clearProperty("mail.smtp.port");
			}
			// ISO-8859-1 turns the received chars back into the same bytes for MIME parsing.
			MimeMessage mail = new MimeMessage(null,
					new ByteArrayInputStream(received.get(20, TimeUnit.SECONDS).getBytes(StandardCharsets.ISO_8859_1)));
			// Checks the recipient; the second body part is the attachment that must hold the
			// logged marker.
			assertEquals("support@localhost", mail.getAllRecipients()[0].toString());
			String attachment = new String(((Multipart) mail.getContent()).getBodyPart(1).getInputStream().readAllBytes(),
					StandardCharsets.UTF_8);
			assertTrue(attachment.contains(MARK), attachment);
		}
	}

	/** Just enough SMTP for one mail: gives what came after DATA. */
	private static String receive(ServerSocket server) {
		try (Socket socket = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1)) {
			StringBuilder data = new StringBuilder();
			// The first reply is the 220 greeting, sent for the empty start line; each later
			// command gets 250.
			String reply = "220 localhost";
			for (String line = ""; line != null && !line.startsWith("QUIT"); line = in.readLine()) {
				// After DATA, 354 is sent and lines are gathered up to the lone dot; the 250 that
				// follows confirms the mail.
				if (line.startsWith("DATA")) {
					out.write("354 weiter\r\n");
					out.flush();
					for (String text = in.readLine(); text != null && !".".equals(text); text = in.readLine()) {
						data.append(text).append("\r\n");
					}
				}
				out.write(reply + "\r\n");
				out.flush();
				reply = "250 ok";
			}
			// QUIT or the end of the stream ends the loop; closing the writer flushes this last
			// reply.
			out.write("221 tschüss\r\n");
			return data.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
