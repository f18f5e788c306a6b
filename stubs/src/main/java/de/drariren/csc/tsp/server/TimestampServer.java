/*
 * Stand-in for the timestamp service the program's timestamp client talks to: a small RFC 3161
 * server on this machine (BouncyCastle TSP over the JDK's HTTP server). It signs with an RSA key it
 * makes at start, under a self-signed certificate with the timeStamping purpose, and prints that
 * certificate. Usage: TimestampServer <port> [<user>:<password>]; with credentials, requests must
 * bring them as HTTP Basic authorization.
 */
package de.drariren.csc.tsp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * RFC 3161 timestamp server on localhost.
 */
public final class TimestampServer {

	/** Policy of tokens whose request names none: an OID of the example arc (2.999). */
	private static final String DEFAULT_POLICY = "2.999.1";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final TimeStampResponseGenerator responseGenerator;
	private final String expectedAuthorization;
	private final AtomicLong serialNumber = new AtomicLong(System.currentTimeMillis());

	private TimestampServer(TimeStampResponseGenerator responseGenerator, String credentials) {
		this.responseGenerator = responseGenerator;
		this.expectedAuthorization = credentials == null ? null
				: "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: TimestampServer <port> [<user>:<password>]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		X509Certificate certificate = certificate(keyPair);

		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
				new JcaDigestCalculatorProviderBuilder().build()
						.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(DEFAULT_POLICY));
		tokenGenerator.addCertificates(new JcaCertStore(List.of(certificate)));
		TimestampServer timestampServer = new TimestampServer(
				new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED), args.length > 1 ? args[1] : null);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", timestampServer::handle);
		server.start();
		System.out.println("Zeitstempeldienst (Stand-in) auf http://localhost:" + port + "/");
		System.out.println("-----BEGIN CERTIFICATE-----");
		System.out.println(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded()));
		System.out.println("-----END CERTIFICATE-----");
	}

	private static X509Certificate certificate(KeyPair keyPair) throws Exception {
		X500Principal subject = new X500Principal("CN=Zeitstempeldienst Stand-in, O=localhost");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
				new BigInteger(64, new SecureRandom()), new Date(now - DAY), new Date(now + 365 * DAY), subject,
				keyPair.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		builder.addExtension(Extension.keyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}

	/**
	 * A request may carry the user's sign-in and the log-in the HTTP client kept for this service:
	 * one of them must hold the credentials.
	 */
	private boolean isAuthorized(List<String> authorizations) {
		boolean authorized = false;
		for (String authorization : authorizations == null ? List.<String>of() : authorizations) {
			authorized |= MessageDigest.isEqual(expectedAuthorization.getBytes(StandardCharsets.UTF_8),
					authorization.getBytes(StandardCharsets.UTF_8));
		}
		return authorized;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			if (expectedAuthorization != null && !isAuthorized(exchange.getRequestHeaders().get("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tsp\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			byte[] answer;
			try {
				TimeStampResponse response;
				synchronized (responseGenerator) {
					response = responseGenerator.generate(new TimeStampRequest(body),
							BigInteger.valueOf(serialNumber.incrementAndGet()), new Date());
				}
				answer = response.getEncoded();
			} catch (TSPException | IOException | IllegalArgumentException e) {
				// A body that cannot be parsed as a request gets a bare HTTP 400 with no
				// TimeStampResp. RFC 3161 instead answers with a rejection status and the
				// badDataFormat failure info.
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
	}
}
