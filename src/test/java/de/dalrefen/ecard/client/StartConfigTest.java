/*
 * Exercises start-up, the settings file, licence rules and the main window through the shared
 * Document and Config singletons, which Fixture.init prepares once for the class. Several tests
 * change that shared state and put it back in finally blocks, so later tests start from the same
 * values; tests that lift the blanket "all" dialog suppression add it back afterwards. A restart
 * is imitated in two steps: Config.init with the settings file name, then handing Config's process
 * properties to the process factory. Tests that open Swing windows are skipped on a headless
 * machine and do their Swing work through invokeAndWait.
 */
package de.dalrefen.ecard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.dalrefen.ecard.client.action.ActionFactory;
import de.dalrefen.ecard.client.action.ImportConfigFileAction;
import de.dalrefen.ecard.client.action.SaveConfigFileAction;
import de.dalrefen.ecard.client.control.process.impl.Process;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptConfig;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptProcess;
import de.dalrefen.ecard.client.gui.FontSize;
import de.dalrefen.ecard.client.gui.GUIClient;
import de.dalrefen.ecard.client.gui.dialog.config.ConfigDialog;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.licence.LicenceKeyEngine;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.model.licence.ProductFunctions;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyConfig;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyProcess;
import de.drariren.csl.VerifyProtocolType;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, main window, configuration and licence. */
class StartConfigTest {

	@BeforeAll
	static void start() throws Exception {
		// Runs once for the class; every test reads the singletons set up here, with the settings
		// file expected under Fixture.home.
		Fixture.init();
	}

	@Test
	void settingsSurviveSaveAndRestartThroughBoreumXml() throws Exception {
		Document document = Document.getInstance();
		Config config = Config.getInstance();
		// The settings file must sit in the fixture home folder, so the save and the reload below
		// both use that file.
		assertEquals(new File(Fixture.home, Config.BOREUM_XML), config.getConfigFile());
		Properties application = ((Process) document.getProcessFactory().getProcess(SignProcess.PROCESS_NAME))
				.getApplicationProperties();
		// Removes the blanket "all" entry so only the single key added next is recorded as
		// suppressed; the finally block restores it.
		config.removeSuppressedElement("all");
		try {
			config.addSuppressedRedundantDialog("working.finished");
			// The export stores this under the key path process/sign/application/lastFolder, as
			// the read-back below checks.
			application.setProperty("lastFolder", "/ablage/vertraege");
			((SaveConfigFileAction) document.getActionFactory().getSaveConfigFileAction()).exportConfigFile();

			// Reads the saved file without going through Config, to check the flattened key path
			// the export wrote.
			XMLProperties stored = new XMLProperties(true);
			try (InputStream in = new FileInputStream(config.getConfigFile())) {
				stored.loadFromXML(in);
			}
			assertEquals("/ablage/vertraege", stored.getProperty("process/sign/application/lastFolder"));

			// Changes the live value after saving, so the next assertion passes only if the reload
			// overwrites it with the stored value.
			application.setProperty("lastFolder", "/anderswo");
			// the start: Config.init, then the processes take their settings
			Config.init(null, Config.BOREUM_XML);
			document.getProcessFactory().setProperties(Config.getInstance().getProcessProperties());

			// The reload restored the saved folder and the single suppressed key; working.error
			// was never added, so it stays unsuppressed.
			assertEquals("/ablage/vertraege", application.getProperty("lastFolder"));
			assertTrue(Config.getInstance().isSuppressed("working.finished"));
			assertFalse(Config.getInstance().isSuppressed("working.error"));
		} finally {
			// Restores the shared state for the other tests: drops the folder and the single key,
			// and adds the blanket suppression back.
			application.remove("lastFolder");
			Config.getInstance().removeSuppressedElement("working.finished");
			Config.getInstance().addSuppressedRedundantDialog("all");
		}
	}

	@Test
	void importRefusesEmptyOrWrongConfigFile(@TempDir Path dir) throws Exception {
		Document document = Document.getInstance();
		ImportConfigFileAction importAction = (ImportConfigFileAction) document.getActionFactory()
				.getImportConfigFileAction();
		File empty = Files.createFile(dir.resolve("leer.xml")).toFile();
		// The second file is well-formed XML but has only a font entry, no protocol or process
		// part.
		File wrong = Files.write(dir.resolve("fremd.xml"),
				"<configuration><user.font>LARGE</user.font></configuration>".getBytes(StandardCharsets.UTF_8)).toFile();
		FontSize fontBefore = document.getFontSize();
		Fixture.dialogs.clear();

		assertFalse(importAction.importFile(empty));
		assertFalse(importAction.importFile(wrong));
		// A refused import must apply nothing, so the font named in the refused file is not taken
		// over.
		assertEquals(fontBefore, document.getFontSize());
		// The refusal must be reported in a dialog naming the file; the collected texts are
		// printed if the check fails.
		assertTrue(Fixture.dialogs.stream().anyMatch(text -> text.contains("fremd.xml")), Fixture.dialogs.toString());

		// With a protocol part and a process part the content passes checkConfigFile, unlike the
		// two refused files.
		String valid = "<configuration><protocol><level>none</level></protocol>"
				+ "<process><sign><sign><x>1</x></sign></sign></process></configuration>";
		assertTrue(Config.getInstance().checkConfigFile(new ByteArrayInputStream(valid.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void licenceDefaultsCanOnlyBeNarrowedAndNoKeyIsAccepted() {
		ProductFunctions functions = Document.getInstance().getProductFunctions();
		// Defaults: verify is disabled, and that rule reaches paths below it that have no entry of
		// their own; sign and paths with no rule at all are enabled.
		assertEquals(LicenceTyp.disable, functions.getLicence("process/verify"));
		assertEquals(LicenceTyp.disable, functions.getLicence("process/verify/unbekannt/tiefer"));
		assertEquals(LicenceTyp.enable, functions.getLicence("process/sign/sign"));
		assertEquals(LicenceTyp.enable, functions.getLicence("nirgends/erklaert"));
		// The integrated web service is disabled by default.
		assertEquals(LicenceTyp.disable, functions.enableGeneralIntegratedWS());
		try {
			// The dynamic licence narrows sign to hide_disable but cannot widen verify or the
			// integrated web service to enable, as the asserts below show.
			functions.loadDynamicLicence("<licence><process><sign>hide_disable</sign><verify>enable</verify></process>"
					+ "<general><integratedws>enable</integratedws></general></licence>");
			assertEquals(LicenceTyp.hide_disable, functions.getLicence("process/sign/sign"));
			assertEquals(LicenceTyp.disable, functions.getLicence("process/verify"));
			assertEquals(LicenceTyp.disable, functions.enableGeneralIntegratedWS());
		} finally {
			// Null drops the dynamic licence, so the defaults apply again, which the next check
			// confirms.
			functions.loadDynamicLicence(null);
		}
		assertEquals(LicenceTyp.enable, functions.getLicence("process/sign/sign"));
		// A made-up key is refused by the constructor with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new LicenceKeyEngine("ABCD-EFGH-IJKL-MNOP"));
	}

	/** The main window as the start opens it. */
	private static GUIClient openMainWindow() throws Exception {
		// Skips the calling test when no display is available.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// A one-element array lets the lambda hand the window out, since a local variable captured
		// by a lambda cannot be reassigned.
		GUIClient[] client = new GUIClient[1];
		// Builds and starts the window on the event thread and waits, so the caller gets a window
		// whose construction has finished.
		SwingUtilities.invokeAndWait(() -> {
			client[0] = new GUIClient();
			client[0].run();
		});
		return client[0];
	}

	private static void close(GUIClient client) throws Exception {
		// Resets the process chooser's dynamic view on the shared Document before disposing,
		// because the Document outlives the window and later tests open a new one.
		Document.getInstance().getProcessFactory().getProcessChoose().setDynamicView(null, null);
		SwingUtilities.invokeAndWait(client::dispose);
	}

	@Test
	void mainWindowMenusHoldTheSharedActions() throws Exception {
		GUIClient client = openMainWindow();
		try {
			// Opening the window leaves the framework state online.
			assertEquals(FrameworkState.online, Document.getInstance().getCurrentFrameworkState());
			List<Action> actions = new ArrayList<>();
			JMenuBar menuBar = client.getJMenuBar();
			// Collects the action of each item in each top-level menu; getItem returns null for
			// entries that are not menu items, such as separators, and those are skipped.
			for (int i = 0; i < menuBar.getMenuCount(); i++) {
				JMenu menu = menuBar.getMenu(i);
				for (int j = 0; j < menu.getItemCount(); j++) {
					JMenuItem item = menu.getItem(j);
					if (item != null) {
						actions.add(item.getAction());
					}
				}
			}
			ActionFactory factory = Document.getInstance().getActionFactory();
			// The menus must carry all ten actions handed out by the shared factory; further
			// actions in the menus are allowed.
			assertTrue(actions.containsAll(Arrays.asList(factory.getImportConfigFileAction(),
					factory.getExportConfigFileAction(), factory.getSaveConfigFileAction(),
					factory.getResetConfigFileAction(), factory.getExitAction(), factory.getConfigureAction(),
					factory.getRedisplayDialogsAction(), factory.getLicenceDialogAction(), factory.getHelpAction(),
					factory.getInfoAction())));
		} finally {
			close(client);
		}
	}

	/** Runs the menu action, then what it left on the event queue. */
	private static void choose(Action action) throws Exception {
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, "")));
		// The event queue runs in order, so this empty task finishes only after anything the
		// action posted during the first call has been handled.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void fontSizeMenuResizesTheOpenWindowAndIsKeptInBoreumXml() throws Exception {
		GUIClient client = openMainWindow();
		Document document = Document.getInstance();
		ActionFactory factory = document.getActionFactory();
		FontSize fontBefore = document.getFontSize();
		try {
			// Choosing the large font must resize the open window at once; the first menu's font
			// size is the value checked.
			choose(factory.createChangeFontAction(true, FontSize.LARGE));
			assertEquals(FontSize.LARGE.getTextSize(), client.getJMenuBar().getMenu(0).getFont().getSize());
			// Saving writes LARGE to the settings file; setting SMALL afterwards means only the
			// reload below can bring LARGE back.
			choose(factory.getSaveConfigFileAction());
			document.setFontSize(FontSize.SMALL);
			Config.init(null, Config.BOREUM_XML);
			document.getProcessFactory().setProperties(Config.getInstance().getProcessProperties());
			assertEquals(FontSize.LARGE, document.getFontSize());
		} finally {
			// Puts the font back through the same action so the open window follows too, then
			// closes it and adds "all" to the suppressed dialogs again.
			choose(factory.createChangeFontAction(true, fontBefore));
			close(client);
			Config.getInstance().addSuppressedRedundantDialog("all");
		}
	}

	@Test
	void redisplayDialogsShowsASuppressedMessageAgain() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Document document = Document.getInstance();
		Config config = Config.getInstance();
		// Lifts the blanket suppression so that only working.finished is suppressed.
		config.removeSuppressedElement("all");
		try {
			config.addSuppressedRedundantDialog("working.finished");
			Fixture.dialogs.clear();
			// While its key is suppressed, the message adds no dialog text.
			document.displayRedundantMessages(null, "working.finished", 1);
			assertTrue(Fixture.dialogs.isEmpty(), Fixture.dialogs.toString());

			// The redisplay action clears the suppression, so the same call now shows the message
			// text checked below.
			choose(document.getActionFactory().getRedisplayDialogsAction());
			document.displayRedundantMessages(null, "working.finished", 1);
			assertTrue(Fixture.dialogs.toString().contains("Die Bearbeitung ist abgeschlossen."), Fixture.dialogs.toString());
		} finally {
			config.addSuppressedRedundantDialog("all");
		}
	}

	@Test
	void resetPageSetsTheProcessBackToItsDefaultsInTheOpenDialogAndInBoreumXml() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Document document = Document.getInstance();
		SignConfig sign = (SignConfig) document.getProcessFactory().getProcess(SignProcess.PROCESS_NAME).getConfig();
		EncryptConfig encrypt = (EncryptConfig) document.getProcessFactory().getProcess(EncryptProcess.PROCESS_NAME)
				.getConfig();
		VerifyConfig verify = (VerifyConfig) document.getProcessFactory().getProcess(VerifyProcess.PROCESS_NAME)
				.getConfig();
		// Sets non-default values in three processes so the reset of sign alone can be told apart:
		// encrypt and verify must keep theirs in the saved file.
		sign.setUseViewFile(true);
		sign.setDrarirenServerUrl("http://localhost:3190/");
		encrypt.useDeleteSource(true);
		verify.setVerifyServer("http://localhost:3200/", null, null, VerifyProtocolType.pdf);
		try {
			ConfigDialog[] dialog = new ConfigDialog[1];
			SwingUtilities.invokeAndWait(() -> {
				// Builds the dialog and clicks the sign reset button, found by the name of the
				// reset action, all on the event thread.
				dialog[0] = new ConfigDialog(document.getFrame());
				Fixture.button(dialog[0], (String) document.getActionFactory()
						.getResetProcessSettingsAction(SignProcess.PROCESS_NAME).getValue(Action.NAME)).doClick();
			});
			// the open pages show the defaults; OK keeps them
			JCheckBox useViewFile = Fixture.find(dialog[0].getContentPane(), JCheckBox.class);
			// The first checkbox found is the use-view-file one, as its label shows; after the
			// reset it is cleared.
			assertEquals(Messages.getString("config.dialog.visualization.useviewfile").trim(), useViewFile.getText().trim());
			assertFalse(useViewFile.isSelected());
			// OK takes the dialog values and writes them to the settings file, which is read back
			// below.
			SwingUtilities.invokeAndWait(() -> Fixture.button(dialog[0], Messages.getString("config.dialog.ok")).doClick());

			XMLProperties stored = new XMLProperties(true);
			try (InputStream in = new FileInputStream(Config.getInstance().getConfigFile())) {
				stored.loadFromXML(in);
			}
			// Sign values are back at their defaults in the file, while encrypt and verify keep
			// the values set above.
			assertEquals("false", stored.getProperty("process/sign/visualization/useViewFile"));
			assertEquals("", stored.getProperty("process/sign/drarirenServer/url"));
			assertEquals("true", stored.getProperty("process/encrypt/deleteSource"));
			assertEquals("http://localhost:3200/", stored.getProperty("process/verify/verificationserver/url"));

			// verify, behind its licence gate: its reset action run directly
			document.getActionFactory().getResetProcessSettingsAction(VerifyProcess.PROCESS_NAME, true).actionPerformed(null);
			// Resetting verify clears the server address and sets the protocol type back to html.
			assertEquals("", verify.getCertificateValidationServer().getUrl());
			assertEquals(VerifyProtocolType.html, verify.getVerifyProtocolType());
		} finally {
			// Undoes the changes on the shared process config objects, which the other tests read
			// as well.
			sign.setUseViewFile(false);
			sign.setDrarirenServerUrl("");
			encrypt.useDeleteSource(false);
			verify.setVerifyServer(null, null, null, VerifyProtocolType.html);
		}
	}

	@Test
	void encryptPageKeepsItsShownPanelAndValueWhenTheTextsAreRebuilt() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Process process = (Process) Document.getInstance().getProcessFactory().getProcess(EncryptProcess.PROCESS_NAME);
		EncryptConfig encrypt = (EncryptConfig) process.getConfig();
		// The first config page of the encrypt process; load copies the config value into its
		// view, as the checkbox check below relies on.
		ProcessConfigComponent page = process.getConfigComponents().get(0);
		encrypt.useDeleteSource(true);
		try {
			// All steps run in one event-thread task, so no other event can touch the page between
			// load, locale change and save.
			SwingUtilities.invokeAndWait(() -> {
				page.load();
				JComponent shown = page.getView();
				// as a font change or a loaded settings file tells the open pages
				LocaleChanger.getInstance().setLocale(Config.getInstance().getLocale(), true);
				// Rebuilding the texts must keep the same view object and its checkbox state.
				assertSame(shown, page.getView());
				assertTrue(Fixture.find(shown, JCheckBox.class).isSelected());
				// Saving from the view must keep deleteSource true; a lost checkbox state would
				// write false back.
				page.save();
			});
			assertTrue(encrypt.useDeleteSource());
		} finally {
			encrypt.useDeleteSource(false);
		}
	}
}
