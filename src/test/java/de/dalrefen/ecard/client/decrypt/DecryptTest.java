/*
 * Decrypts two .p7m files through the decrypt process, as a request fills its form. The first file
 * is real CMS enveloped data under a password recipient; the second is plain text with the same
 * ending. A run with the wrong password makes both rows fail with distinct error codes and leaves
 * the target folder empty and both sources in place. A run with the right password writes the
 * content and deletes only the decrypted source. A second test dispatches clicks below the table's
 * only row and checks that nothing gets selected.
 */
package de.dalrefen.ecard.client.decrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptConfig;
import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptProcess;
import de.dalrefen.ecard.client.decrypt.control.step.Decrypt;
import de.dalrefen.ecard.client.decrypt.gui.DecryptProcessHelper;
import de.dalrefen.ecard.client.gui.view.component.table.processfile.ProcessFileTable;
import de.dalrefen.ecard.client.gui.view.component.table.processfile.ProcessFileTableListenerFactory;
import de.dalrefen.ecard.client.gui.view.component.table.processfile.ProcessFileTableModelI;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessFileSeen;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.ErrorCode;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.PasswordRecipient;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The decrypt step's error paths and "delete source" after success only. */
@Timeout(60)
class DecryptTest {

	@BeforeAll
	static void start() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// JobSupport.init runs once and installs the AWT listener that types the answer given to
		// JobSupport.run into password fields.
		JobSupport.init();
	}

	@Test
	void wrongPasswordAndPlainFileFailWithTheirCodesAndOnlySuccessDeletesTheSource(@TempDir Path dir)
			throws Exception {
		byte[] content = "Gehaltsliste".getBytes(StandardCharsets.UTF_8);
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// The password recipient uses a fixed salt and 1000 iterations, so only the password
		// "richtig" derives the key. The later run with "falsch" must therefore fail as a wrong
		// password.
		generator.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES256_CBC,
				"richtig".toCharArray()).setProvider("BC").setPRF(PasswordRecipient.PRF.HMacSHA256)
				.setSaltAndIterationCount(new byte[16], 1000));
		byte[] encrypted = generator.generate(new CMSProcessableByteArray(content),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build()).getEncoded();
		File p7m = Files.write(dir.resolve("liste.txt.p7m"), encrypted).toFile();
		// This file is named like an encrypted file but holds plain text. The step must report it
		// as not encrypted rather than fail on the password.
		File plain = Files.write(dir.resolve("notiz.txt.p7m"), "nur Text".getBytes(StandardCharsets.UTF_8)).toFile();
		File out = Files.createDirectory(dir.resolve("out")).toFile();
		DecryptConfig config = (DecryptConfig) Document.getInstance().getProcessFactory()
				.getProcess(DecryptProcess.PROCESS_NAME).getConfig();
		// With delete-source on, a source may vanish only after its own successful decryption. The
		// assertions after each run check this. The finally block resets the setting because the
		// process config is shared with other tests.
		config.useDeleteSource(true);
		try {
			new DecryptProcessHelper().fillDecryptFormular(null, new String[] {p7m.getPath(), plain.getPath()},
					TargetFolderType.oneSpecial, out.getPath(), BooleanTriState.no, BooleanTriState.yes, true);
			// show throws if the process cannot be shown, so a run is only attempted on a
			// displayed form, as in the program.
			JobSupport.show(DecryptProcess.PROCESS_NAME, Decrypt.class);

			// The assertions take the rows in input order: row 0 is the encrypted file and row 1
			// the plain one.
			List<WorkingResult> rows = JobSupport.run(DecryptProcess.PROCESS_NAME, "falsch");
			assertEquals(ErrorCode.WRONG_PASSWORD, rows.get(0).getErrorObject().getErrorCode());
			assertEquals(ErrorCode.FILE_NOT_ENCRYPTED, rows.get(1).getErrorObject().getErrorCode());
			// A failed decryption must leave no partial output in the target folder.
			assertEquals(0, out.list().length);
			assertTrue(p7m.isFile() && plain.isFile());

			// The process is shown again so the form is set up afresh after the first run ended.
			JobSupport.show(DecryptProcess.PROCESS_NAME, Decrypt.class);
			rows = JobSupport.run(DecryptProcess.PROCESS_NAME, "richtig");
			assertEquals(WorkingResult.Status.FINISHED, rows.get(0).getCurrentState());
			assertArrayEquals(content, Files.readAllBytes(out.toPath().resolve("liste.txt")));
			// The plain file still fails with the right password. As a failure it keeps its source
			// even though delete-source is on.
			assertEquals(WorkingResult.Status.ERROR, rows.get(1).getCurrentState());
			assertFalse(p7m.exists());
			assertTrue(plain.isFile());
		} finally {
			config.useDeleteSource(false);
		}
	}

	@Test
	void clicksBelowTheLastRowOfTheFileTableDoNothing(@TempDir Path dir) throws Exception {
		File p7m = Files.write(dir.resolve("liste.txt.p7m"), new byte[] {1}).toFile();
		SwingUtilities.invokeAndWait(() -> {
			ProcessFileTable table = new ProcessFileTable();
			table.addMouseListener(ProcessFileTableListenerFactory.createProcessFileTableMouseListener(
					Document.getInstance().getProcessFactory().getProcess(DecryptProcess.PROCESS_NAME)));
			((ProcessFileTableModelI) table.getModel()).setDataVector(new Object[] {new ProcessFileSeen(p7m)});
			table.setColumnWidth();
			table.setSize(400, 200);
			table.doLayout();
			// Three row heights down lies below the single row but inside the 200-pixel-high
			// table, so JTable.rowAtPoint gives -1 there.
			int below = table.getRowHeight() * 3;
			// right button (menu), left button on the show column
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, InputEvent.META_DOWN_MASK, 20, below,
					1, true, MouseEvent.BUTTON3));
			// x 390 lies in the last pixels of the 400-wide table after the columns were laid out.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 390, below, 1, false,
					MouseEvent.BUTTON1));
			// Neither click may select a row. An exception thrown by the listener would end
			// invokeAndWait with an InvocationTargetException and fail the test.
			assertEquals(-1, table.getSelectedRow());
		});
	}
}
