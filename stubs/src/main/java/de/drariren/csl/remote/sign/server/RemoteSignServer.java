/*
 * Stand-in for the remote signing services the program's remote keys talk to (the sign service of
 * the signing server platform and the BNotK signing server): a small HTTP server on this machine
 * (the JDK's HTTP server) that signs digests with a key of a PKCS#12 file. The BNotK server is
 * reached over TLS with client authentication in the original; this stand-in speaks plain HTTP on
 * localhost and asks for the user's log-in as HTTP Basic instead.
 *
 * Usage: RemoteSignServer <port> <keystore.p12> <keystore-password> <user>:<password> [<timestamp-url>]
 *
 * Paths (each service asks for the log-in, 401 on a missing or wrong one):
 *   GET  /signservice/certificates, /bnotk/certificates       the certificate chain (PEM)
 *   POST /signservice/sign?digest=SHA-256, /bnotk/sign?...    body: the digest; answer: the signature
 *                                                             (RSA PKCS#1 v1.5, ECDSA DER)
 *   POST /tsp                                                 passed on to the timestamp service at
 *                                                             <timestamp-url>, if one is given
 */
package de.drariren.csl.remote.sign.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Remote signing server on localhost.
 */
public final class RemoteSignServer {

	private final PrivateKey key;
	private final byte[] chainPem;
	private final String expectedAuthorization;
	private final String timestampUrl;

	private RemoteSignServer(PrivateKey key, Certificate[] chain, String credentials, String timestampUrl)
			throws GeneralSecurityException {
		this.key = key;
		StringBuilder pem = new StringBuilder();
		for (Certificate certificate : chain) {
			pem.append("-----BEGIN CERTIFICATE-----\n")
					.append(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded()))
					.append("\n-----END CERTIFICATE-----\n");
		}
		this.chainPem = pem.toString().getBytes(StandardCharsets.US_ASCII);
		this.expectedAuthorization = "Basic "
				+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		this.timestampUrl = timestampUrl;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4 || !args[3].contains(":")) {
			System.err.println("usage: RemoteSignServer <port> <keystore.p12> <keystore-password> <user>:<password>"
					+ " [<timestamp-url>]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		String alias = null;
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements() && alias == null;) {
			String candidate = aliases.nextElement();
			if (keyStore.isKeyEntry(candidate)) {
				alias = candidate;
			}
		}
		if (alias == null) {
			System.err.println("no key in " + args[1]);
			System.exit(1);
		}
		RemoteSignServer signServer = new RemoteSignServer((PrivateKey) keyStore.getKey(alias, password),
				keyStore.getCertificateChain(alias), args[3], args.length > 4 ? args[4] : null);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/signservice/", exchange -> signServer.handle(exchange, "signservice"));
		server.createContext("/bnotk/", exchange -> signServer.handle(exchange, "bnotk"));
		server.createContext("/tsp", signServer::relayTimestamp);
		server.start();
		System.out.println("Signierdienst (Stand-in) auf http://localhost:" + port + "/signservice/, BNotK auf http://localhost:"
				+ port + "/bnotk/, Schlüssel " + alias + (signServer.timestampUrl != null
						? ", Zeitstempel über http://localhost:" + port + "/tsp an " + signServer.timestampUrl : ""));
	}

	private void handle(HttpExchange exchange, String realm) throws IOException {
		try (exchange) {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if (!MessageDigest.isEqual(expectedAuthorization.getBytes(StandardCharsets.UTF_8),
					String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + realm + "\", charset=\"UTF-8\"");
				answer(exchange, method + " " + path, 401, null, null);
			} else if ("GET".equals(method) && path.endsWith("/certificates")) {
				answer(exchange, method + " " + path, 200, "application/pem-certificate-chain", chainPem);
			} else if ("POST".equals(method) && path.endsWith("/sign")) {
				sign(exchange, method + " " + path);
			} else {
				answer(exchange, method + " " + path, 404, null, null);
			}
		}
	}

	/**
	 * Signs the digest of the request body; the query names its algorithm (digest=SHA-256).
	 */
	private void sign(HttpExchange exchange, String request) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String digestAlgorithm = query != null && query.startsWith("digest=") ? query.substring("digest=".length()) : null;
		byte[] digest;
		try (InputStream in = exchange.getRequestBody()) {
			digest = in.readAllBytes();
		}
		byte[] signature;
		try {
			if (digestAlgorithm == null || MessageDigest.getInstance(digestAlgorithm).getDigestLength() != digest.length) {
				answer(exchange, request, 400, null, null);
				return;
			}
			Signature signer;
			byte[] toSign = digest;
			if ("RSA".equals(key.getAlgorithm())) {
				AlgorithmIdentifier digestId = new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm);
				toSign = new DigestInfo(new AlgorithmIdentifier(digestId.getAlgorithm(), DERNull.INSTANCE), digest)
						.getEncoded(ASN1Encoding.DER);
				signer = Signature.getInstance("NONEwithRSA");
			} else {
				signer = Signature.getInstance("NONEwithECDSA");
			}
			signer.initSign(key);
			signer.update(toSign);
			signature = signer.sign();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			System.out.println(request + ": " + e);
			answer(exchange, request, 400, null, null);
			return;
		}
		answer(exchange, request + " (" + digestAlgorithm + ")", 200, "application/octet-stream", signature);
	}

	/**
	 * Passes a timestamp request on to the timestamp service, with the user's log-in, and its answer
	 * back.
	 */
	private void relayTimestamp(HttpExchange exchange) throws IOException {
		try (exchange) {
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			if (timestampUrl == null || !"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, request, 404, null, null);
				return;
			}
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(timestampUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			copyHeader(exchange.getRequestHeaders().getFirst("Content-Type"), "Content-Type", connection);
			copyHeader(exchange.getRequestHeaders().getFirst("Authorization"), "Authorization", connection);
			int status;
			byte[] answer;
			try {
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
				status = connection.getResponseCode();
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				answer = new byte[0];
				if (in != null) {
					try (in) {
						answer = in.readAllBytes();
					}
				}
			} catch (IOException e) {
				System.out.println(request + ": timestamp service " + timestampUrl + ": " + e);
				answer(exchange, request, 502, null, null);
				return;
			}
			String challenge = connection.getHeaderField("WWW-Authenticate");
			if (challenge != null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", challenge);
			}
			answer(exchange, request, status, connection.getContentType(), answer);
		}
	}

	private static void copyHeader(String value, String name, HttpURLConnection connection) {
		if (value != null) {
			connection.setRequestProperty(name, value);
		}
	}

	private static void answer(HttpExchange exchange, String request, int status, String contentType, byte[] body)
			throws IOException {
		System.out.println(request + " -> " + status);
		if (contentType != null) {
			exchange.getResponseHeaders().add("Content-Type", contentType);
		}
		if (body == null || body.length == 0) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
