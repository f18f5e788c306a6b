package de.dalrefen.ecard.client.sign.control.process.impl;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.control.step.StepI;
import de.dalrefen.ecard.client.gui.dialog.config.ProcessConfigComponent;
import de.dalrefen.ecard.client.gui.dialog.config.components.ResetConfigPanel;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.sign.control.step.Options;
import de.dalrefen.ecard.client.sign.control.step.SelectFiles;
import de.dalrefen.ecard.client.sign.control.step.SelectKeys;
import de.dalrefen.ecard.client.sign.control.step.SelectTargetDir;
import de.dalrefen.ecard.client.sign.control.step.Sign;
import de.dalrefen.ecard.client.sign.gui.dialog.config.components.BNotKServerPanel;
import de.dalrefen.ecard.client.sign.gui.dialog.config.components.DrarirenServerPanel;
import de.dalrefen.ecard.client.sign.gui.dialog.config.components.SignResetPanel;
import de.dalrefen.ecard.client.sign.gui.dialog.config.components.VisualPDFPanel;
import de.dalrefen.ecard.client.sign.gui.dialog.config.components.VisualizationPanel;
import de.dalrefen.ecard.client.sign.gui.step.SelectKeysView;
import de.dalrefen.ecard.client.sign.gui.view.component.table.AdvancedPDFPopUpMenu;
import de.dalrefen.ecard.client.sign.model.formular.process.SignProcessFormular;
import de.dalrefen.ecard.client.sign.model.formular.process.impl.SignFormular;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes for signing documents. This consists of a list of all needed steps
 * for the application to create a valid signatures.
 */

public class SignProcess extends de.dalrefen.ecard.client.control.process.impl.Process {

	private static final Logger LOG = LogManager.getLogger(SignProcess.class);

	public static final ProcessName PROCESS_NAME = new ProcessName("sign", 0);

	private SignConfig signConfig;
	private List<ProcessConfigComponent> processConfigComponent = null;

	/**
	 * Create all steps for signing and add it to the process.
	 * */
	public SignProcess() {
		super(null);

		// The config is created here so it exists before any step or property load, and later
		// calls to setProperties fill this same instance.
		getConfig();

		// Steps are registered in this order: files, options, keys, target directory, sign.
		addStep(new SelectFiles());
		addStep(new Options());
		addStep(new SelectKeys());
		addStep(new SelectTargetDir());
		addStep(new Sign());
	}

	@Override
	public ProcessName getProcessName() {
		return PROCESS_NAME;
	}

	/**
	 * Add all needed configuration components for the process.
	 */
	private void addConfigComponents() {
		processConfigComponent = new ArrayList<>();
		final String licenceTypKey = "process/sign/options";
		final Document documentInstance = Document.getInstance();

		// Each licence key is the options prefix plus a suffix; for example "process/sign/options"
		// + "/visualization" gives "process/sign/options/visualization".
		final VisualizationPanel visuPanel = new VisualizationPanel(this, documentInstance.getProductFunctions().getLicence(licenceTypKey + "/visualization"));
		final DrarirenServerPanel drarirenServerPanel = new DrarirenServerPanel(this, documentInstance.getProductFunctions().getLicence(licenceTypKey + "/drariren"));
		final BNotKServerPanel bNotKServerPanel = new BNotKServerPanel(this, documentInstance.getProductFunctions().getLicence(licenceTypKey + "/BNotK"));
		final VisualPDFPanel visualPDFPanel = new VisualPDFPanel(this, documentInstance.getProductFunctions().getLicence(licenceTypKey + "/extended_pdfsignature"));

		// The list keeps the order in which the panels are added here.
		processConfigComponent.add(visuPanel);
		processConfigComponent.add(drarirenServerPanel);
		processConfigComponent.add(bNotKServerPanel);
		processConfigComponent.add(visualPDFPanel);
	}

	/**
	 * Calls to superclass a startProcess and then check if {@code process}
	 * {@code processFormular} matches to {@link SignProcessFormular}. Load
	 * KeyStores if needed in {@link SelectKeysView}.
	 **/
	@Override
	public boolean startProcess(ProcessFormular processFormular) {
		LOG.info("Start Sign Process");
		super.startProcess(processFormular);

		// Only a SignProcessFormular starts the process. Any other type returns false, even though
		// super.startProcess has already run with it.
		if (processFormular instanceof SignProcessFormular) {
			this.form = processFormular;
			for (StepI step : getSteps()) {
				// The key step is found by its StepName rather than its position, so reordering
				// the steps in the constructor does not affect this lookup.
				if (StepFactory.StepName.selectkeys.equals(step.getStepName())) {
					JComponent stepContent = step.getJComponent();
					if (stepContent instanceof SelectKeysView) {
						SelectKeysView selectKeysView = (SelectKeysView) stepContent;
						// Loads the keystore if one was defined in the xml
						// properties.
						selectKeysView.loadKeyStoreFromXMLProperties();
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean couldHideAfterProcess() {
		return true;
	}

	/**
	 * @return always {@code true}
	 **/
	@Override
	public boolean canOpenProcessFile() {
		return true;
	}

	/**
	 * @return always {@code true}
	 **/
	@Override
	public boolean canOpenResultFile() {
		return true;
	}

	/**
	 * Creates a {@link SignFormular} as a {@link ProcessFormular}.
	 **/
	@Override
	public ProcessFormular createNewFormular() {
		return new SignFormular();
	}

	/**
	 * Creates a {@link SignFormular} as a {@link ProcessFormular} and set/copy
	 * the given {@code processFormular}.
	 **/
	@Override
	public ProcessFormular createNewFormular(ProcessFormular processFormular) {
		if (processFormular instanceof SignFormular) {
			return new SignFormular((SignFormular) processFormular);
		}
		return new SignFormular();
	}

	/**
	 * Calls {@link SignProcess#addConfigComponents()} if
	 * {@code processConfigComponent} is {@code null}. Returns
	 * {@code processConfigComponent}
	 */
	@Override
	public List<ProcessConfigComponent> getConfigComponents() {
		// The panels are built on the first request and the same list is returned on every later
		// call.
		if (processConfigComponent == null) {
			addConfigComponents();
		}
		return processConfigComponent;
	}

	@Override
	public ResetConfigPanel getResetConfigPanel() {
		// A new reset panel is built on every call.
		return new SignResetPanel(getProcessName(), false);
	}

	/**
	 * @return {@code signConfig}
	 */
	@Override
	public SignConfig getConfig() {
		if (signConfig == null) {
			signConfig = new SignConfig();
		}
		return signConfig;
	}

	/**
	 * Calls to {@code super#getProperties()} and adds {@code config} in
	 * {@code xmlProperties}
	 * 
	 * @return the {@code xmlProperties} of this class
	 */
	@Override
	public XMLProperties getProperties() {
		XMLProperties properties = super.getProperties();
		// The config is written into the same XMLProperties object after the superclass entries,
		// so one object carries both.
		getConfig().store(properties);
		return properties;
	}

	@Override
	public void setProperties(XMLProperties properties) {
		super.setProperties(properties);
		// The superclass loads first and the config then reads from the same properties.
		getConfig().load(properties);
	}

	@Override
	public void addProcessRessourceBundle() {
		String bundleName = "de.dalrefen.ecard.client.sign.sign";
		// The bundle is resolved for the default locale at the time of this call.
		ResourceBundle signResourceBundle = ResourceBundle.getBundle(bundleName, Locale.getDefault());
		Messages.addResourceBundle(bundleName, signResourceBundle);
	}

	@Override
	public boolean canRunProcess() {
		return false;
	}

	@Override
	public boolean canShowPopUpMenu() {
		return true;
	}

	@Override
	public JPopupMenu getPopUpMenu(JTable table, File f) {
		// No menu is offered for a null, missing or zero-length file.
		if (f != null && f.exists() && f.length() != 0) {
			final Document documentInstance = Document.getInstance();
			// The extension check ignores case, so "Doc.PDF" matches. The menu also needs the
			// extended PDF signature licence to be visible.
			if (f.getAbsolutePath().toLowerCase().endsWith(".pdf") && documentInstance.getProductFunctions().getLicence("process/sign/options/extended_pdfsignature").isVisible()) {
				return new AdvancedPDFPopUpMenu(f, getProcessName());
			}
		}

		// A null return means no popup menu is shown for this file.
		return null;
	}
}
