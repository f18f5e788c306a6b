/*
 * Checks how the working step of the sign process hands its result files to a subsequent process:
 * an external shell script that logs its arguments, or the encrypt process, whose form then holds
 * the files. It also checks that entries are written to boreum.xml and survive a restart done by
 * Config.init and reloading process properties, and that only FINISHED results go on while a
 * narrowed licence runs nothing. The tests share the Document and Config singletons and undo their
 * changes in finally blocks; each must finish within 60 seconds.
 */
package de.dalrefen.ecard.client.subsequent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.action.SaveConfigFileAction;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptProcess;
import de.dalrefen.ecard.client.encrypt.model.formular.process.EncryptProcessFormular;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessFileSeen;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.SubsequentProcessFactory;
import de.dalrefen.ecard.client.model.keyprovider.SoftwareKey;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The working step hands its result files on to a subsequent process. */
@Timeout(60)
class SubsequentProcessTest {

	/**
	 * A licence that sets the subsequent process action to disable, loaded as the dynamic licence
	 * in the last test.
	 */
	private static final String NARROWED = "<licence><general><actions><settings><subsequentprocess>disable"
			+ "</subsequentprocess></settings></actions></general></licence>";

	@BeforeAll
	static void start() throws Exception {
		Fixture.init();
	}

	/** A shell script that appends one line per call to log: its arguments, each followed by a tab. */
	private static File script(Path dir, File log) throws Exception {
		File script = dir.resolve("nachfolge.sh").toFile();
		// Each argument is followed by a tab, so "a" and "b" give the line "a<tab>b<tab>"; the log
		// path is in single quotes so spaces in it do not split it.
		Files.write(script.toPath(), ("#!/bin/sh\nline=\"\"\nfor f in \"$@\"; do line=\"$line$f\t\"; done\n"
				+ "printf '%s\\n' \"$line\" >> '" + log.getAbsolutePath() + "'\n").getBytes(StandardCharsets.UTF_8));
		// The program runs the script directly, which needs the executable flag.
		assertTrue(script.setExecutable(true));
		return script;
	}

	/** The calls the script logged, once there are at least the given number. */
	private static List<List<String>> calls(File log, int atLeast) throws Exception {
		// The script runs in its own process, so its log is polled for up to 20 seconds.
		long deadline = System.currentTimeMillis() + 20_000;
		while (true) {
			List<List<String>> calls = new ArrayList<>();
			if (log.exists()) {
				String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
				// Only text up to the last newline counts, so a line still being written is
				// ignored; for "x\ny" only "x\n" is read.
				for (String line : text.substring(0, text.lastIndexOf('\n') + 1).split("\n")) {
					if (!line.isEmpty()) {
						// split drops the trailing empty string, so "a<tab>b<tab>" gives exactly
						// the arguments a and b.
						calls.add(Arrays.asList(line.split("\t")));
					}
				}
			}
			// After the deadline the calls found so far are returned and the caller's assertion
			// reports the shortfall.
			if (calls.size() >= atLeast || System.currentTimeMillis() > deadline) {
				return calls;
			}
			Thread.sleep(50);
		}
	}

	private static WorkingStep signStep() {
		ProcessI process = Document.getInstance().getProcessFactory().getProcess(SignProcess.PROCESS_NAME);
		// Takes the first WorkingStep of the sign process; get throws if the process has none.
		return (WorkingStep) process.getSteps().stream().filter(WorkingStep.class::isInstance).findFirst().get();
	}

	@Test
	void signedFilesGoToTheProgramAndThenIntoTheEncryptForm(@TempDir Path dir) throws Exception {
		File a = Files.write(dir.resolve("a.txt"), "Erster Brief".getBytes(StandardCharsets.UTF_8)).toFile();
		File b = Files.write(dir.resolve("b.txt"), "Zweiter Brief".getBytes(StandardCharsets.UTF_8)).toFile();
		File log = dir.resolve("aufrufe.log").toFile();
		SubsequentProcess program = new SubsequentProcess(script(dir, log).getAbsolutePath());
		ProcessFactory factory = Document.getInstance().getProcessFactory();

		// the sign job as a request runs it, with the program chosen as its subsequent process
		Fixture.sign(new SoftwareKey(Fixture.p12, Fixture.PIN), SignatureType.detachedPKCS7, BooleanTriState.no, null, null,
				program, a, b);

		List<String> signed = Arrays.asList(new File(a.getPath() + ".p7s").getAbsolutePath(),
				new File(b.getPath() + ".p7s").getAbsolutePath());
		// One call only, with both .p7s files as arguments in order, shows that the files of a run
		// go to the program together.
		assertEquals(Collections.singletonList(signed), calls(log, 1));

		// afterwards the run button of the working step hands them to the encrypt process
		SwingUtilities.invokeAndWait(() -> signStep().callSubsequentProcess(
				SubsequentProcessFactory.createProcessSubsequentProcess(EncryptProcess.PROCESS_NAME)));
		// the switch waits on a Swing timer until the sign process has ended
		for (int i = 0; i < 50 && !EncryptProcess.PROCESS_NAME.equals(factory.getProcessChoose().getActiveProcess()); i++) {
			Thread.sleep(100);
		}
		assertEquals(EncryptProcess.PROCESS_NAME, factory.getProcessChoose().getActiveProcess());
		EncryptProcessFormular encrypt = (EncryptProcessFormular) factory
				.getProcessesFormular(factory.getProcess(EncryptProcess.PROCESS_NAME));
		// The encrypt form must hold exactly the signed files, in the same order.
		assertEquals(signed, encrypt.getSelectedFiles().stream().map(f -> f.getFile().getAbsolutePath()).collect(Collectors.toList()));
	}

	@Test
	void entriesSurviveARestartAndARemovedOneLeavesBoreumXml(@TempDir Path dir) throws Exception {
		Document document = Document.getInstance();
		SaveConfigFileAction save = (SaveConfigFileAction) document.getActionFactory().getSaveConfigFileAction();
		File script = script(dir, dir.resolve("aufrufe.log").toFile());
		SubsequentProcess program = new SubsequentProcess(script.getAbsolutePath());
		String none = SubsequentProcessFactory.getNONEProcessUID();
		try {
			// true means the program was not in the list yet.
			assertTrue(Config.getInstance().addSubsequentProces(program));
			signStep().setSubsequentProcess(program);
			// Writes the current config to boreum.xml, which restart then reads back.
			save.exportConfigFile();
			restart();

			// read back from boreum.xml: the program, and the sign process keeps it as its default
			SubsequentProcess read = Config.getInstance().getSubsequentProcess(program.getUniqueId());
			// Reading back must give a plain SubsequentProcess with the same script path.
			assertEquals(SubsequentProcess.class, read.getClass());
			assertEquals(script.getAbsolutePath(), read.getProcess());
			assertEquals(program, signStep().getDefaultSubsequentProcess());

			// a file without the program and without the "none" entry
			assertTrue(Config.getInstance().removeSubsequentProces(read));
			// The "none" entry is removed too, to check that a restart restores it.
			assertTrue(Config.getInstance().removeSubsequentProces(Config.getInstance().getSubsequentProcess(none)));
			save.exportConfigFile();
			// The saved file is read directly, to check what was really written rather than what
			// the running config holds.
			XMLProperties stored = new XMLProperties(true);
			try (InputStream in = new FileInputStream(Config.getInstance().getConfigFile())) {
				stored.loadFromXML(in);
			}
			Collection<Object> entries = stored.getPropertiesForNode("subsequentprocess").values();
			// The encrypt entry stays while the program's uid and path are both gone.
			assertTrue(entries.contains("process_encrypt"), entries.toString());
			assertFalse(entries.contains(program.getUniqueId()) || entries.contains(script.getAbsolutePath()), entries.toString());
			restart();

			assertNull(Config.getInstance().getSubsequentProcess(program.getUniqueId()));
			// the missing "none" entry comes back first and becomes every process's subsequent process
			assertEquals(none, Config.getInstance().getSubsequentProcessList().get(0).getUniqueId());
			for (ProcessI process : document.getProcessFactory().getProcesses()) {
				assertEquals(none, process.getSubsequentProcessUID(), process.getProcessName().getName());
			}
		} finally {
			// Resets the step's subsequent process and the config list for later tests.
			signStep().setSubsequentProcess(null);
			Config.getInstance().removeSubsequentProces(program);
		}
	}

	/** The start: Config.init, then the processes take their settings. */
	private static void restart() {
		// Config must be reloaded before the processes take their properties, or they would read
		// the settings from before the restart.
		Config.init(null, Config.BOREUM_XML);
		Document.getInstance().getProcessFactory().setProperties(Config.getInstance().getProcessProperties());
	}

	@Test
	void onlyFinishedFilesGoOnAndANarrowedLicenceRunsNothing(@TempDir Path dir) throws Exception {
		File log = dir.resolve("aufrufe.log").toFile();
		SubsequentProcess program = new SubsequentProcess(script(dir, log).getAbsolutePath());
		File result = Files.write(dir.resolve("c.txt.p7s"), new byte[] {1}).toFile();
		WorkingResult finished = new WorkingResult(new ProcessFileSeen(dir.resolve("c.txt").toFile()));
		finished.addResultFile(result);
		// Only this result is FINISHED; the ERROR result below has a result file too, which must
		// not go on.
		finished.setCurrentState(WorkingResult.Status.FINISHED);
		WorkingResult failed = new WorkingResult(new ProcessFileSeen(dir.resolve("d.txt").toFile()));
		failed.addResultFile(Files.write(dir.resolve("d.txt.p7s"), new byte[] {1}).toFile());
		failed.setCurrentState(WorkingResult.Status.ERROR);
		Document.getInstance().setWorkingResults(new ArrayList<>(Arrays.asList(finished, failed)));

		try {
			// The call under the narrowed licence must run nothing; the finally block restores the
			// normal licence even if it throws.
			Document.getInstance().getProductFunctions().loadDynamicLicence(NARROWED);
			signStep().callSubsequentProcess(program);
		} finally {
			Document.getInstance().getProductFunctions().loadDynamicLicence(null);
		}
		// With the normal licence the same call runs the script once, with the finished file only.
		signStep().callSubsequentProcess(program);

		assertEquals(1, calls(log, 1).size());
		// Waits and reads the log again to make sure no late second call shows up.
		Thread.sleep(300);
		assertEquals(Collections.singletonList(Collections.singletonList(result.getAbsolutePath())), calls(log, 1));
	}
}
