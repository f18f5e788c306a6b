/*
 * Stand-in for the maker's service client library (csc): asks an RFC 3161 timestamp service over
 * HTTP (the signature library's transport) for a timestamp, with the user's sign-in.
 */
package de.drariren.csc.tsp.service.client;

import de.drariren.csc.authentication.keycloak.client.KeycloakAuthClient;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.transport.HttpHeader;
import de.drariren.csl.transport.HttpRequest;
import de.drariren.csl.transport.HttpResponse;
import de.drariren.csl.uom.CoreException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * RFC 3161 client.
 */
public class AuthenticatedTimestampServiceClient {

	private static final Logger LOG = LogManager.getLogger(AuthenticatedTimestampServiceClient.class);

	private static final SecureRandom RANDOM = new SecureRandom();

	private final URI uri;
	private final HttpClient httpClient;
	private final KeycloakAuthClient authClient;

	public AuthenticatedTimestampServiceClient(URI uri, HttpClient httpClient, KeycloakAuthClient authClient) {
		this.uri = uri;
		this.httpClient = httpClient;
		this.authClient = authClient;
	}

	/**
	 * @param digest the message imprint; its length selects SHA-1, SHA-256, SHA-384 or SHA-512
	 * @param profileID the requested TSA policy OID, or null
	 * @param certReq true to ask for the TSA certificate in the token
	 * @return the granted token
	 * @throws CoreException when the service cannot be reached, refuses, or answers wrongly
	 */
	public TSPResponseData timestamp(byte[] digest, String profileID, boolean certReq) throws CoreException {
		try {
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			generator.setCertReq(certReq);
			if (profileID != null && !profileID.isEmpty()) {
				generator.setReqPolicy(new ASN1ObjectIdentifier(profileID));
			}
			TimeStampRequest request = generator.generate(digestAlgorithm(digest.length), digest,
					new BigInteger(64, RANDOM));
			String authorization = authClient == null ? null : authClient.getAuthorizationHeader();
			HttpHeader[] headers = authorization == null ? new HttpHeader[0]
					: new HttpHeader[] {new HttpHeader("Authorization", authorization)};
			byte[] answer;
			try (HttpResponse response = httpClient.post(uri,
					new HttpRequest(request.getEncoded(), "application/timestamp-query"), headers);
					InputStream in = response.getContent()) {
				if (response.getStatusCode() != 200) {
					throw new CoreException("timestamp service " + uri + " answered HTTP " + response.getStatusCode());
				}
				answer = in.readAllBytes();
			}
			TimeStampResponse response = new TimeStampResponse(answer);
			response.validate(request);
			TimeStampToken token = response.getTimeStampToken();
			if (token == null) {
				throw new CoreException("timestamp refused: " + response.getStatusString());
			}
			checkTokenSignature(token);
			LOG.info("timestamp received: {}", token.getTimeStampInfo().getGenTime());
			return new TSPResponseData(token.getEncoded());
		} catch (IOException | TSPException | IllegalArgumentException e) {
			throw new CoreException("timestamp request failed: " + e.getMessage(), e);
		}
	}

	private static ASN1ObjectIdentifier digestAlgorithm(int length) {
		switch (length) {
			case 20:
				return TSPAlgorithms.SHA1;
			case 32:
				return TSPAlgorithms.SHA256;
			case 48:
				return TSPAlgorithms.SHA384;
			case 64:
				return TSPAlgorithms.SHA512;
			default:
				throw new IllegalArgumentException("no digest algorithm with " + length + " bytes");
		}
	}

	/**
	 * Checks the token's signature with the TSA certificate in it, when there is one. Whether the TSA
	 * is trusted is left to validation.
	 */
	private static void checkTokenSignature(TimeStampToken token) throws CoreException {
		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
		if (matches.isEmpty()) {
			return;
		}
		try {
			X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
			if (!token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
				throw new CoreException("timestamp signature is invalid");
			}
		} catch (CoreException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreException("timestamp signature not verifiable: " + e.getMessage(), e);
		}
	}
}
