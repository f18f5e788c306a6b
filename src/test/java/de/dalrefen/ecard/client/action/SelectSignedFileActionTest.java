/*
 * Runs the select-signed-file action on the event thread with a handler that records every call.
 * It checks that two files picked together reach the handler as one setFilesToLoad call, not as
 * separate single-file calls. The test is skipped when no display is available.
 */
package de.dalrefen.ecard.client.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.model.Document;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The chooser of the files to verify ("add files"), with several files chosen at once. */
@Timeout(60)
class SelectSignedFileActionTest {

	@BeforeAll
	static void start() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		Fixture.init();
	}

	@Test
	void severalChosenFilesReachTheHandlerOnceTogether(@TempDir Path dir) throws Exception {
		File[] chosen = {Files.writeString(dir.resolve("a.txt"), "a").toFile(),
				Files.writeString(dir.resolve("a.txt.p7s"), "b").toFile()};
		// Each handler call appends one entry. A single-file call adds a one-element list, and a
		// multi-file call adds the whole array as a list, with null kept as null. The final list
		// therefore shows both how often and in which way the handler was called.
		List<List<File>> handed = new ArrayList<>();
		SelectedFileHandler handler = new SelectedFileHandler() {

			@Override
			public void setFileToLoad(File file) {
				handed.add(List.of(file));
			}

			@Override
			public void setFilesToLoad(File[] files) {
				handed.add(files == null ? null : Arrays.asList(files));
			}

			@Override
			public File getLastFolder() {
				return dir.toFile();
			}
		};
		Fixture.chooserAnswers = chosen;

		// invokeAndWait runs the action on the event thread and returns only after it ends, so
		// handed is complete when it is asserted.
		SwingUtilities.invokeAndWait(() -> Document.getInstance().getActionFactory()
				.createSelectSignedFile(handler, "action.selectfile").actionPerformed(null));

		// Expected is one entry holding both files in their chosen order. Two one-element entries
		// would mean the files were delivered separately.
		assertEquals(List.of(Arrays.asList(chosen)), handed);
	}
}
