/*
 * Builds a PKCS#12 file whose password is the PIN, sets the ocf.card.file property to it, and
 * drives the card through CardKey and the decrypt and sign processes. The decrypt test chooses the
 * card's reader on the key selection view and fails once with a wrong PIN. It then succeeds with
 * the right PIN and checks that a card reset empties the chosen keys. The sign test answers every
 * PIN field with a wrong PIN. It expects every row to fail, a final dialog counting both files,
 * and no signature files written.
 */
package de.dalrefen.ecard.client.model.keyprovider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.decrypt.JobSupport;
import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptProcess;
import de.dalrefen.ecard.client.decrypt.control.step.SelectKeys;
import de.dalrefen.ecard.client.decrypt.gui.DecryptProcessHelper;
import de.dalrefen.ecard.client.decrypt.gui.step.SelectKeysView;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.CardReader;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.ErrorCode;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The card in the stand-in reader (a PKCS#12 file, its password the PIN) decrypts
 * through the decrypt process; a wrong PIN, the retry and the card reset.
 */
@Timeout(60)
class CardKeyTest {

	/**
	 * The PIN is also the password of the key bag's encryption and of the PKCS#12 MAC, so the
	 * private key opens only with it.
	 */
	private static final String PIN = "123456";

	@BeforeAll
	static void start() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		JobSupport.init();
	}

	@AfterAll
	static void pullCard() {
		// Removes the card file that the tests set in the JVM-wide system properties.
		System.clearProperty("ocf.card.file");
	}

	/** A card for the stand-in reader: the certificate readable without the PIN, the key only with it. */
	private static File card(Path dir, KeyPair keys, X509Certificate certificate) throws Exception {
		// The certificate bag is left unencrypted, so the certificate is readable without the PIN.
		// The key bag is PBE-encrypted under the PIN with 1024 iterations.
		JcaPKCS12SafeBagBuilder certificateBag = new JcaPKCS12SafeBagBuilder(certificate);
		JcaPKCS12SafeBagBuilder keyBag = new JcaPKCS12SafeBagBuilder(keys.getPrivate(),
				new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
						.setProvider("BC").setIterationCount(1024).build(PIN.toCharArray()));
		// Both bags get the same friendly name and local key id, the PKCS#12 attributes that pair
		// a key with its certificate.
		for (JcaPKCS12SafeBagBuilder bag : List.of(certificateBag, keyBag)) {
			bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString("karla"));
			bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(new byte[] {1}));
		}
		PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
		pfx.addData(certificateBag.build());
		pfx.addData(keyBag.build());
		byte[] pkcs12 = pfx.build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256).setProvider("BC")
				.setIterationCount(1024), PIN.toCharArray()).getEncoded();
		// The test later expects the reader to report the file name without .p12, karte4711, as
		// the card serial number.
		return Files.write(dir.resolve("karte4711.p12"), pkcs12).toFile();
	}

	@Test
	void cardDecryptsAfterWrongPinRetryAndResetEmptiesTheChosenKeys(@TempDir Path dir) throws Exception {
		KeyPair keys = JobSupport.rsa();
		X509Certificate certificate = JobSupport.certificate(keys, "CN=Karla Karte,C=DE");
		// The property is set before getCardReaders, so the reader list is built with this card
		// file in place.
		System.setProperty("ocf.card.file", card(dir, keys, certificate).getPath());
		byte[] content = "Kartenpost".getBytes(StandardCharsets.UTF_8);
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// This is a key-transport recipient for the card's certificate. Only the card's private
		// key, unlocked by the PIN, can unwrap the content key.
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider("BC"));
		File p7m = Files.write(dir.resolve("post.txt.p7m"), generator.generate(new CMSProcessableByteArray(content),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).getEncoded())
				.toFile();
		File out = Files.createDirectory(dir.resolve("out")).toFile();

		List<CardReader> readers = CardKey.getCardReaders();
		assertEquals("karte4711", readers.get(0).getCardSerialNumber());
		new DecryptProcessHelper().fillDecryptFormular(null, new String[] {p7m.getPath()}, TargetFolderType.oneSpecial,
				out.getPath(), BooleanTriState.no, BooleanTriState.no, true);
		SelectKeys step = JobSupport.show(DecryptProcess.PROCESS_NAME, SelectKeys.class);
		// Earlier key providers are removed so that the card becomes the key at index 0.
		JobSupport.clearKeys(DecryptProcess.PROCESS_NAME);
		((SelectKeysView) step.getJComponent()).terminalSelected(readers.get(0).getName());
		// Selecting the terminal by reader name must add a CardKey as the first key to use.
		assertInstanceOf(CardKey.class, step.getKeyProviderToUse().get(0));

		// A wrong PIN of the same length, six digits, must fail as INVALID_PIN and write nothing.
		WorkingResult row = JobSupport.run(DecryptProcess.PROCESS_NAME, "000000").get(0);
		assertEquals(ErrorCode.INVALID_PIN, row.getErrorObject().getErrorCode());
		assertEquals(0, out.list().length);

		// The process is shown again so that the retry starts from the key selection step.
		JobSupport.show(DecryptProcess.PROCESS_NAME, SelectKeys.class);
		row = JobSupport.run(DecryptProcess.PROCESS_NAME, PIN).get(0);
		assertEquals(WorkingResult.Status.FINISHED, row.getCurrentState(), String.valueOf(row.getErrorObject()));
		assertArrayEquals(content, Files.readAllBytes(out.toPath().resolve("post.txt")));

		JobSupport.show(DecryptProcess.PROCESS_NAME, SelectKeys.class);
		// reset must report success, and afterwards the same step object holds no chosen key.
		assertTrue(Document.getInstance().getActionFactory().createResetCardAction().reset());
		assertEquals(List.of(), step.getKeyProviderToUse());
	}

	@Test
	void signRunFailsAndCountsEveryFileOnceThePinRetryCounterIsUsedUp(@TempDir Path dir) throws Exception {
		KeyPair keys = JobSupport.rsa();
		System.setProperty("ocf.card.file",
				card(dir, keys, JobSupport.certificate(keys, "CN=Karla Karte,C=DE")).getPath());
		File first = Files.writeString(dir.resolve("a.txt"), "A").toFile();
		File second = Files.writeString(dir.resolve("b.txt"), "B").toFile();
		// The CardKey is built directly from the first reader, without going through the decrypt
		// form.
		CardKey card = new CardKey(CardKey.getCardReaders().get(0));
		// Lifts the "all" dialog suppression so the run's dialogs appear and their texts can be
		// checked. The finally block puts the suppression back.
		Config.getInstance().removeSuppressedElement("all");
		// Every password or PIN field during the run gets this wrong PIN, so no signing attempt
		// can succeed.
		JobSupport.answer("000000");
		try {
			Fixture.dialogs.clear();
			List<WorkingResult> rows = Fixture.sign(card, SignatureType.detachedPKCS7, BooleanTriState.no, null, null,
					null, first, second);

			for (WorkingResult row : rows) {
				assertEquals(WorkingResult.Status.ERROR, row.getCurrentState());
			}
			// The last dialog must count both files as failed. The whole dialog list serves as the
			// failure message.
			assertTrue(Fixture.dialogs.get(Fixture.dialogs.size() - 1).contains("2 Datei(en) mit Fehlern"), Fixture.dialogs.toString());
		} finally {
			JobSupport.answer(null);
			Config.getInstance().addSuppressedRedundantDialog("all");
		}
		// Only the two sources and the card file remain, so no .p7s was written for either file.
		// Sorting makes the check independent of listing order.
		assertEquals(List.of("a.txt", "b.txt", "karte4711.p12"), List.of(dir.toFile().list()).stream().sorted().toList());
	}
}
