package de.dalrefen.ecard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.dalrefen.ecard.client.action.ActionFactory;
import de.dalrefen.ecard.client.action.ImportConfigFileAction;
import de.dalrefen.ecard.client.action.SaveConfigFileAction;
import de.dalrefen.ecard.client.control.process.impl.Process;
import de.dalrefen.ecard.client.gui.FontSize;
import de.dalrefen.ecard.client.gui.GUIClient;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.licence.LicenceKeyEngine;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.model.licence.ProductFunctions;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 2: start, main window, configuration and licence. */
class StartConfigTest {

	@BeforeAll
	static void start() throws Exception {
		Fixture.init();
	}

	@Test
	void settingsSurviveSaveAndRestartThroughBoreumXml() throws Exception {
		Document document = Document.getInstance();
		Config config = Config.getInstance();
		assertEquals(new File(Fixture.home, Config.BOREUM_XML), config.getConfigFile());
		FontSize fontBefore = document.getFontSize();
		Properties application = ((Process) document.getProcessFactory().getProcess(SignProcess.PROCESS_NAME))
				.getApplicationProperties();
		config.removeSuppressedElement("all");
		try {
			document.setFontSize(FontSize.LARGE);
			config.addSuppressedRedundantDialog("working.finished");
			application.setProperty("lastFolder", "/ablage/vertraege");
			((SaveConfigFileAction) document.getActionFactory().getSaveConfigFileAction()).exportConfigFile();

			XMLProperties stored = new XMLProperties(true);
			try (InputStream in = new FileInputStream(config.getConfigFile())) {
				stored.loadFromXML(in);
			}
			assertEquals("LARGE", stored.getProperty("user.font"));
			assertEquals("/ablage/vertraege", stored.getProperty("process/sign/application/lastFolder"));

			document.setFontSize(FontSize.SMALL);
			application.setProperty("lastFolder", "/anderswo");
			// the start: Config.init, then the processes take their settings
			Config.init(null, Config.BOREUM_XML);
			document.getProcessFactory().setProperties(Config.getInstance().getProcessProperties());

			assertEquals(FontSize.LARGE, document.getFontSize());
			assertEquals("/ablage/vertraege", application.getProperty("lastFolder"));
			assertTrue(Config.getInstance().isSuppressed("working.finished"));
			assertFalse(Config.getInstance().isSuppressed("working.error"));
		} finally {
			document.setFontSize(fontBefore);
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
		File wrong = Files.write(dir.resolve("fremd.xml"),
				"<configuration><user.font>LARGE</user.font></configuration>".getBytes(StandardCharsets.UTF_8)).toFile();
		FontSize fontBefore = document.getFontSize();
		Fixture.dialogs.clear();

		assertFalse(importAction.importFile(empty));
		assertFalse(importAction.importFile(wrong));
		assertEquals(fontBefore, document.getFontSize());
		assertTrue(Fixture.dialogs.stream().anyMatch(text -> text.contains("fremd.xml")), Fixture.dialogs.toString());

		String valid = "<configuration><protocol><level>none</level></protocol>"
				+ "<process><sign><sign><x>1</x></sign></sign></process></configuration>";
		assertTrue(Config.getInstance().checkConfigFile(new ByteArrayInputStream(valid.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void licenceDefaultsCanOnlyBeNarrowedAndNoKeyIsAccepted() {
		ProductFunctions functions = Document.getInstance().getProductFunctions();
		assertEquals(LicenceTyp.disable, functions.getLicence("process/verify"));
		assertEquals(LicenceTyp.disable, functions.getLicence("process/verify/unbekannt/tiefer"));
		assertEquals(LicenceTyp.enable, functions.getLicence("process/sign/sign"));
		assertEquals(LicenceTyp.enable, functions.getLicence("nirgends/erklaert"));
		assertEquals(LicenceTyp.disable, functions.enableGeneralIntegratedWS());
		try {
			functions.loadDynamicLicence("<licence><process><sign>hide_disable</sign><verify>enable</verify></process>"
					+ "<general><integratedws>enable</integratedws></general></licence>");
			assertEquals(LicenceTyp.hide_disable, functions.getLicence("process/sign/sign"));
			assertEquals(LicenceTyp.disable, functions.getLicence("process/verify"));
			assertEquals(LicenceTyp.disable, functions.enableGeneralIntegratedWS());
		} finally {
			functions.loadDynamicLicence(null);
		}
		assertEquals(LicenceTyp.enable, functions.getLicence("process/sign/sign"));
		assertThrows(IllegalArgumentException.class, () -> new LicenceKeyEngine("ABCD-EFGH-IJKL-MNOP"));
	}

	@Test
	void xmlPropertiesNodeViewWritesThroughAndNonXmlNamesSurvive() throws Exception {
		XMLProperties props = new XMLProperties(true);
		props.setProperty("process/sign/keyprovider/_0/softwareKP", "/a.p12");
		props.setProperty("process/verify/protocoltype", "html");
		XMLProperties node = props.extractPropertiesForNode("process/sign/keyprovider");
		assertEquals("/a.p12", node.getProperty("_0/softwareKP"));
		node.setProperty("_1/softwareKP", "/b.p12");
		assertEquals("/b.p12", props.getProperty("process/sign/keyprovider/_1/softwareKP"));
		node.clear();
		assertEquals(Collections.singleton("process/verify/protocoltype"), props.stringPropertyNames());
		props.getPropertiesForNode("process/verify").clear();
		assertEquals("html", props.getProperty("process/verify/protocoltype"));

		props.setProperty("process/sign/2 Seiten", "  ja  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.storeToXML(out, null);
		XMLProperties read = new XMLProperties(true);
		read.loadFromXML(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("ja", read.getProperty("process/sign/2 Seiten"));
		assertEquals("html", read.getProperty("process/verify/protocoltype"));
	}

	@Test
	void mainWindowMenusHoldTheSharedActions() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		GUIClient[] client = new GUIClient[1];
		SwingUtilities.invokeAndWait(() -> {
			client[0] = new GUIClient();
			client[0].run();
		});
		try {
			assertEquals(FrameworkState.online, Document.getInstance().getCurrentFrameworkState());
			List<Action> actions = new ArrayList<>();
			JMenuBar menuBar = client[0].getJMenuBar();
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
			assertTrue(actions.containsAll(Arrays.asList(factory.getImportConfigFileAction(),
					factory.getExportConfigFileAction(), factory.getSaveConfigFileAction(),
					factory.getResetConfigFileAction(), factory.getExitAction(), factory.getConfigureAction(),
					factory.getRedisplayDialogsAction(), factory.getLicenceDialogAction(), factory.getHelpAction(),
					factory.getInfoAction())));
		} finally {
			Document.getInstance().getProcessFactory().getProcessChoose().setDynamicView(null, null);
			SwingUtilities.invokeAndWait(() -> client[0].dispose());
		}
	}
}
