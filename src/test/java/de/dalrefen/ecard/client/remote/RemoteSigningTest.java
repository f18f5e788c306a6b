/*
 * Starts a timestamp server and a remote signing server, waits until both are ready, and points
 * the sign setting at the signing server. Logins then answers the log-in dialogs from a shared
 * queue. The tests cover a timestamp over the signature value, one corrected timestamp log-in
 * serving two files, signing on the server with its certificate, and the errors for a refused
 * password and an unreachable server. A further test checks that repeated requests carry one
 * Authorization header each. stop restores the server URL and closes the servers.
 */
package de.dalrefen.ecard.client.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.BoreumHttpClient;
import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.ErrorObject;
import de.dalrefen.ecard.client.model.keyprovider.BNotKKey;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.model.keyprovider.SignServiceKey;
import de.dalrefen.ecard.client.model.keyprovider.SoftwareKey;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.drariren.csc.tsp.server.TimestampServer;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.remote.sign.server.RemoteSignServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Signature timestamps and the remote signing services, against the stand-in timestamp
 * and signing servers running on localhost; the server address is the sign setting.
 */
@Timeout(60)
class RemoteSigningTest {

	private static final String USER = "erika";
	private static final String PASSWORD = "richtig";

	@TempDir
	static Path dir;
	private static X509Certificate serverCert;
	private static StandInServer timestampServer;
	private static StandInServer signServer;
	private static SignConfig signConfig;
	private static String serverUrlBefore;

	@BeforeAll
	static void start() throws Exception {
		Fixture.init();
		File serverP12 = serverKeyStore();
		timestampServer = StandInServer.start(TimestampServer.class, "END CERTIFICATE");
		// The signing server is passed its key store path and PIN, the accepted user:password
		// pair, and the timestamp server's URL.
		signServer = StandInServer.start(RemoteSignServer.class, "Signierdienst", serverP12.getPath(),
				new String(Fixture.PIN), USER + ":" + PASSWORD, timestampServer.url());
		timestampServer.awaitReady();
		signServer.awaitReady();
		signConfig = (SignConfig) Document.getInstance().getProcessFactory().getProcess(SignProcess.PROCESS_NAME)
				.getConfig();
		// The old URL is kept so that stop can put the setting back for later tests.
		serverUrlBefore = signConfig.getDrarirenServerUrl();
		signConfig.setDrarirenServerUrl(signServer.url());
		Logins.start();
	}

	@AfterAll
	static void stop() throws Exception {
		Logins.stop();
		// The null checks cover a start that failed before these fields were set.
		if (signConfig != null) {
			signConfig.setDrarirenServerUrl(serverUrlBefore);
		}
		if (signServer != null) {
			signServer.close();
		}
		if (timestampServer != null) {
			timestampServer.close();
		}
	}

	/** The signing server's key: made here, known to the server alone. */
	private static File serverKeyStore() throws Exception {
		// Self-signed RSA certificate valid 86,400,000 ms (one day) either side of now, with the
		// current millisecond as its serial number.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=Signierdienst Test,O=Test,C=DE");
		serverCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty PKCS12 store, which must be done before entries can be
		// set.
		store.load(null, null);
		// The same PIN protects the key entry and, when storing, the whole store.
		store.setKeyEntry("server", keys.getPrivate(), Fixture.PIN, new java.security.cert.Certificate[] {serverCert});
		File file = dir.resolve("server.p12").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, Fixture.PIN);
		}
		return file;
	}

	/** A detached signature of the file with the key, as a request runs it; it must finish. */
	private static void sign(File file, KeyProvider key, BooleanTriState createTimestamp) {
		// Only the first row is checked, since exactly one file is passed.
		WorkingResult result = Fixture.sign(key, SignatureType.detachedPKCS7, createTimestamp, null, null, null, file).get(0);
		assertEquals(WorkingResult.Status.FINISHED, result.getCurrentState(), String.valueOf(result.getErrorObject()));
	}

	/** The signer of the detached .p7s, checked against the content and the signer's certificate. */
	private static SignerInformation verifiedSigner(File p7s, byte[] content, X509Certificate cert) throws Exception {
		// For a detached signature the content is supplied separately. The first signer must
		// verify against the given certificate.
		CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(content), Files.readAllBytes(p7s.toPath()));
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		return signer;
	}

	@Test
	void createTimestampPutsTokenOfTheTimestampServiceOverTheSignatureValue() throws Exception {
		byte[] content = "Vertrag mit Zeitstempel".getBytes(StandardCharsets.UTF_8);
		File text = Files.write(dir.resolve("zeit.txt"), content).toFile();
		// the sign-in of the timestamp service: the user is known, so the program does not ask
		SignerValidationProcessor.getInstance().getAuthService().setUsername(USER);

		sign(text, new SoftwareKey(Fixture.p12, Fixture.PIN), BooleanTriState.yes);

		// The .p7s is written next to the source, with the suffix appended to the full name.
		SignerInformation signer = verifiedSigner(new File(text.getPath() + ".p7s"), content, Fixture.cert);
		assertNotNull(signer.getUnsignedAttributes());
		Attribute attribute = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		assertNotNull(attribute, "no signature timestamp");
		// The first value of the signatureTimeStampToken attribute is a ContentInfo wrapping the
		// token.
		TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
		// The TSA certificate is cut from the server's output, from the BEGIN line through the END
		// line. The +1 is needed because subList's end index is exclusive.
		String pem = String.join("\n", timestampServer.output.subList(
				timestampServer.output.indexOf("-----BEGIN CERTIFICATE-----"),
				timestampServer.output.indexOf("-----END CERTIFICATE-----") + 1));
		X509Certificate tsaCert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
		// validate checks the token's signature against that certificate and throws if it does not
		// match.
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
		// The token must stamp the SHA-256 of the signature value itself, the data a signature
		// timestamp covers.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()),
				token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	void aCorrectedTimestampLogInServesTheFollowingFilesWithoutAskingAgain() throws Exception {
		byte[] content = "Vertrag mit Anmeldung".getBytes(StandardCharsets.UTF_8);
		File first = Files.write(dir.resolve("erste.txt"), content).toFile();
		File second = Files.write(dir.resolve("zweite.txt"), content).toFile();
		// A second timestamp server that requires the tsa:tsapw log-in. The system property
		// directs the program to it.
		StandInServer loginServer = StandInServer.start(TimestampServer.class, "END CERTIFICATE", "tsa:tsapw").awaitReady();
		System.setProperty("BoreumTimestampServiceUrl", loginServer.url());
		// the sign-in is asked first and answered empty, which the service refuses
		SignerValidationProcessor.getInstance().getAuthService().setUsername(null);
		// Only one answer is queued. A second log-in dialog would find the queue empty, be
		// cancelled, and make a row fail.
		Logins.answers.add(new String[] {"tsa", "tsapw"});
		// The dialog count is taken before the run; afterwards it must have grown by exactly one.
		int shown = Logins.shown.get();
		try {
			for (WorkingResult result : Fixture.sign(new SoftwareKey(Fixture.p12, Fixture.PIN), SignatureType.detachedPKCS7,
					BooleanTriState.yes, null, null, null, first, second)) {
				assertEquals(WorkingResult.Status.FINISHED, result.getCurrentState(), String.valueOf(result.getErrorObject()));
			}
		} finally {
			// The property is cleared and the server closed in finally, so later tests never reach
			// this server even after a failure.
			System.clearProperty("BoreumTimestampServiceUrl");
			loginServer.close();
		}
		assertEquals(shown + 1, Logins.shown.get());
		for (File file : List.of(first, second)) {
			SignerInformation signer = verifiedSigner(new File(file.getPath() + ".p7s"), content, Fixture.cert);
			assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
		}
	}

	@Test
	void signServiceKeySignsOnTheServerAfterTheLogIn() throws Exception {
		byte[] content = "Vertrag vom Signierdienst".getBytes(StandardCharsets.UTF_8);
		File text = Files.write(dir.resolve("dienst.txt"), content).toFile();
		Logins.answers.add(new String[] {USER, PASSWORD});

		// connect brings up the log-in dialog, which Logins answers with the accepted credentials.
		SignServiceKey key = SignServiceKey.connect(signConfig.getDrarirenServerUrl());

		assertNotNull(key);
		// The key carries the server's certificate, so the signature is verified against
		// serverCert.
		assertEquals(serverCert, key.getCertificate());
		sign(text, key, BooleanTriState.no);
		verifiedSigner(new File(text.getPath() + ".p7s"), content, serverCert);
	}

	@Test
	void wrongPasswordAndStoppedServerGiveTheProgramsErrors() throws Exception {
		assertTrue(Document.getInstance().getProcessFactory().getProcessChoose().showProcess(SignProcess.PROCESS_NAME));
		// the server refuses the password, the program asks again, the user gives up (no answer: cancel)
		Logins.answers.add(new String[] {USER, "falsch"});
		int before = Logins.shown.get();
		assertNull(BNotKKey.connect(signServer.url() + "bnotk/"));
		// Two dialogs appear: the first with the refused password, and the repeat, which the empty
		// queue cancels.
		assertEquals(2, Logins.shown.get() - before);
		assertReported(ErrorCode.AUTH_SERVICE_ERROR);

		// no server runs at this address
		int port;
		// Binding port 0 picks a free loopback port. Closing the socket frees it again, so nothing
		// listens there when connect runs.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		assertNull(SignServiceKey.connect("http://localhost:" + port + "/"));
		assertReported(ErrorCode.CONNECTION_ERROR);
	}

	@Test
	void requestsAfterTheLogInCarryItsHeaderOnce() throws Exception {
		// how many Authorization headers each request brought; none: the server asks for a log-in
		List<Integer> counts = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers 401 with a Basic challenge when no Authorization header came, and 200 otherwise.
		// A length of -1 sends no body.
		server.createContext("/konto/", exchange -> {
			List<String> authorization = exchange.getRequestHeaders().get("Authorization");
			counts.add(authorization == null ? 0 : authorization.size());
			if (authorization == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"konto\"");
			}
			exchange.sendResponseHeaders(authorization == null ? 401 : 200, -1);
			exchange.close();
		});
		server.start();
		try {
			URI uri = URI.create("http://localhost:" + server.getAddress().getPort() + "/konto/stand");
			BoreumHttpClient client = SignerValidationProcessor.getInstance().getNewHttpClient();
			// One answer is queued for the log-in that the first request's 401 brings up.
			Logins.answers.add(new String[] {USER, PASSWORD});
			client.get(uri).close();
			client.get(uri).close();
			client.close();
		} finally {
			server.stop(0);
		}
		// Expected are three requests: the first without a header, its retry with one, and the
		// second get with one from the start rather than two.
		assertEquals(List.of(0, 1, 1), counts);
	}

	/** The error is the last reported one, and its dialog showed the program's text. */
	private static void assertReported(ErrorCode code) {
		// The check strips the code name plus two more characters from the error's text and looks
		// for the rest in a shown dialog. For CONNECTION_ERROR that drops the first 16 + 2 = 18
		// characters.
		ErrorObject error = Document.getInstance().getLastReportedErrorObject();
		assertEquals(code, error.getErrorCode());
		String message = error.toString().substring(code.name().length() + 2);
		assertTrue(Fixture.dialogs.stream().anyMatch(text -> text.contains(message)), message);
	}
}
