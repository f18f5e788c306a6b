/*
 * Panel for choosing how to decrypt: with keys loaded from a software key store or the card, or
 * with a password. The radio buttons write the choice through setUsePassword and then signal
 * formularChanged. stateChanged reads the choice and the step's key providers back into the radios
 * and the list, so the step holds the state and the view only mirrors it. Each loaded key passes
 * through addKeyProvider, which asks for an alias, refuses keys without a certificate, skips
 * duplicates and, by default, replaces the key before it. Subclasses pass their own texts,
 * password accessors and options, and may override allowSeveralKeys and load.
 */
package de.dalrefen.ecard.client.decrypt.gui.step;

import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.IFDSelectionHandler;
import de.dalrefen.ecard.client.action.RemoveKeyProvidersHandler;
import de.dalrefen.ecard.client.action.SelectedCertificateHandler;
import de.dalrefen.ecard.client.action.SelectedFileHandler;
import de.dalrefen.ecard.client.control.step.KeyProviderStep;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.decrypt.control.step.SelectKeys;
import de.dalrefen.ecard.client.decrypt.gui.PasswordDialog;
import de.dalrefen.ecard.client.gui.view.component.CurvedBorder;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.model.keyprovider.CardKey;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.model.keyprovider.SoftwareKey;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key choice of the decrypt process: a software key store or the smart card, or decrypt with a
 * password instead. The encrypt process shows its recipient certificates with the same view.
 */
public class SelectKeysView extends JPanel implements StepChangedListener, SelectedFileHandler,
		RemoveKeyProvidersHandler, IFDSelectionHandler, PropertyChangeListener, SelectedCertificateHandler {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(SelectKeysView.class);

	private final transient KeyProviderStep step;

	private final String textKey;

	/**
	 * Reads the password choice; the public constructor passes the getter and setter overloads of
	 * the step's usePassword.
	 */
	private final transient BooleanSupplier usePassword;

	private final transient Consumer<Boolean> setUsePassword;

	private final boolean loadCertificates;

	private final boolean offerCard;

	/**
	 * Final, so it survives rebuilds; stateChanged clears it and refills it from the step.
	 */
	private final DefaultListModel<KeyProvider> keyModel = new DefaultListModel<>();

	private JList<KeyProvider> keyList;

	private JRadioButton keyRadio;

	private JRadioButton passwordRadio;

	private JPanel keyPanel;

	/**
	 * Stays null when the card is not offered; stateChanged checks for this.
	 */
	private JLabel cardReaderLabel;

	/**
	 * Parent folder of the last loaded key file, held in memory only; null until the first load.
	 */
	private File lastFolder;

	public SelectKeysView(SelectKeys step) {
		// Decrypt texts, no certificate files and the card offered.
		this(step, "decrypt", step::usePassword, step::usePassword, false, true);
	}

	/**
	 * @param textKey texts under "view.step.selectkeys.&lt;textKey&gt;"
	 * @param loadCertificates certificate files (.cer, .crt) can be loaded besides key stores
	 * @param offerCard the card in a card reader can be chosen
	 */
	protected SelectKeysView(KeyProviderStep step, String textKey, BooleanSupplier usePassword,
			Consumer<Boolean> setUsePassword, boolean loadCertificates, boolean offerCard) {
		this.step = step;
		this.textKey = textKey;
		this.usePassword = usePassword;
		this.setUsePassword = setUsePassword;
		this.loadCertificates = loadCertificates;
		this.offerCard = offerCard;
		initGUI();
		step.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		String prefix = "view.step.selectkeys." + textKey;
		add(new DescriptionPanel(prefix), BorderLayout.NORTH);

		keyRadio = new JRadioButton(Messages.getString(prefix + ".key"));
		passwordRadio = new JRadioButton(Messages.getString(prefix + ".password"));
		ButtonGroup group = new ButtonGroup();
		group.add(keyRadio);
		group.add(passwordRadio);
		// A click does not set the radios itself: choosePassword stores the choice, and
		// stateChanged later sets the radios from the step.
		keyRadio.addActionListener(e -> choosePassword(false));
		passwordRadio.addActionListener(e -> choosePassword(true));

		keyList = new JList<>(keyModel);
		keyList.setVisibleRowCount(4);
		JScrollPane scrollPane = new JScrollPane(keyList);
		scrollPane.setBorder(CurvedBorder.createDefault());
		JPanel buttonPanel = new JPanel(new GridLayout(0, 1));
		IconButton loadButton = new IconButton();
		loadButton.setAction(Document.getInstance().getActionFactory().createLoadSoftwareKeyStore(this, true,
				loadCertificates));
		// The load button is handed to setLookByLicence together with the software-certificate
		// licence and the button panel, whereas the remove and certificate buttons are always
		// added.
		JComponentUtils.setLookByLicence(loadButton, licence("/certificate/software"), buttonPanel, null);
		if (offerCard) {
			IconButton cardButton = new IconButton();
			cardButton.setAction(Document.getInstance().getActionFactory().createIFDSelectionAction(this, null));
			JComponentUtils.setLookByLicence(cardButton, licence("/certificate"), buttonPanel, null);
		}
		IconButton removeButton = new IconButton();
		removeButton.setAction(Document.getInstance().getActionFactory().createRemoveKeyProvidersAction(this));
		buttonPanel.add(removeButton);
		IconButton certificateButton = new IconButton();
		certificateButton.setAction(Document.getInstance().getActionFactory().createShowCertificateAction(this));
		buttonPanel.add(certificateButton);
		keyPanel = new JPanel(new BorderLayout(5, 0));
		keyPanel.add(buttonPanel, BorderLayout.WEST);
		keyPanel.add(scrollPane, BorderLayout.CENTER);
		if (offerCard) {
			cardReaderLabel = new JLabel();
			keyPanel.add(cardReaderLabel, BorderLayout.SOUTH);
		}

		JPanel content = new JPanel(new GridBagLayout());
		Insets insets = new Insets(5, 5, 5, 5);
		// Row 0 holds the key radio, row 1 the key panel indented by 25 pixels on the left, and
		// row 2 the password radio. Row 2 alone has vertical weight, so the spare height gathers
		// below it.
		JComponentUtils.setLookByLicence(keyRadio, licence("/certificate"), content, new GridBagConstraints(0, 0, 1,
				1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		JComponentUtils.setLookByLicence(keyPanel, licence("/certificate"), content, new GridBagConstraints(0, 1, 1,
				1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 5), 0, 0));
		JComponentUtils.setLookByLicence(passwordRadio, licence("/password"), content, new GridBagConstraints(0, 2,
				1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
		add(content, BorderLayout.CENTER);
		stateChanged(null);
	}

	private LicenceTyp licence(String suffix) {
		return Document.getInstance().getProductFunctions().getLicence(step.getLicenceTypKey() + suffix);
	}

	private void choosePassword(boolean password) {
		setUsePassword.accept(password);
		// Tells the step that its formular changed, so listeners can see the new choice.
		step.formularChanged(new FormularChangedEvent(null));
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The radios are set from the step's value, which also undoes a click the step did not
		// keep.
		boolean password = usePassword.getAsBoolean();
		passwordRadio.setSelected(password);
		keyRadio.setSelected(!password);
		// The list is emptied before being refilled, so keys the step no longer holds disappear
		// from it.
		keyModel.clear();
		step.getKeyProviderToUse().forEach(keyModel::addElement);
		if (cardReaderLabel != null) {
			cardReaderLabel.setText(CardKey.getCardReaderText());
		}
		// With the password chosen, the key panel gets the disabled look whatever its licence
		// allows.
		JComponentUtils.setLookByLicence(keyPanel, password ? LicenceTyp.disable : licence("/certificate"));
	}

	@Override
	public void setActive(boolean active) {
		// Refreshes only when the view becomes active, for example to update the card reader text.
		if (active) {
			stateChanged(null);
		}
	}

	@Override
	public void setFileToLoad(File file) {
		if (file == null) {
			return;
		}
		lastFolder = file.getAbsoluteFile().getParentFile();
		addKeyProvider(load(file));
	}

	@Override
	public void terminalSelected(String terminalName) {
		// CardKey.connect may return null, which addKeyProvider ignores.
		addKeyProvider(CardKey.connect(this, terminalName));
	}

	/**
	 * Adds the keys; with several keys the user picks one.
	 */
	private void addKeyProvider(KeyProvider keyProvider) {
		if (keyProvider == null) {
			return;
		}
		List<String> aliases = keyProvider.getAliases();
		// Asks only when no alias is chosen and there are several; for example, the aliases [a, b]
		// open the dialog with a preselected, while a single alias is used without asking.
		// Cancelling the dialog adds nothing.
		if (keyProvider.getSelectedAlias() == null && aliases.size() > 1) {
			Object alias = JOptionPane.showInputDialog(this, Messages.getString("view.step.selectkeys.alias.message"),
					Messages.getString("view.step.selectkeys.alias.title"), JOptionPane.QUESTION_MESSAGE, null,
					aliases.toArray(), aliases.get(0));
			if (alias == null) {
				return;
			}
			keyProvider.setSelectedAlias(alias.toString());
		}
		// A key without a certificate is refused with a message.
		if (keyProvider.getCertificate() == null) {
			Document.getInstance().showMessageDialog(this, "keystore.open.nokey.failure");
			return;
		}
		// Keys are matched by certificate, so loading the same key store again does nothing.
		for (KeyProvider loaded : step.getKeyProviderToUse()) {
			if (keyProvider.getCertificate() != null && keyProvider.getCertificate().equals(loaded.getCertificate())) {
				return;
			}
		}
		// Unless several keys are allowed, the step's removeAllPropertiesProvider runs before the
		// new key is added, so the new key replaces the old one.
		if (!allowSeveralKeys()) {
			step.removeAllPropertiesProvider();
		}
		step.addKeyProvider(keyProvider);
	}

	/**
	 * @return true if several keys are kept; else a loaded key replaces the one before
	 */
	protected boolean allowSeveralKeys() {
		// The decrypt view keeps one key at a time.
		return false;
	}

	/**
	 * Loads a key store after asking for its password.
	 *
	 * @return the key store, or null (cancelled, or a message was shown)
	 */
	protected KeyProvider load(File file) {
		// Asked once, with no repeat, because an existing key store is opened.
		char[] password = PasswordDialog.ask(this, "keystore", false);
		if (password == null) {
			return null;
		}
		try {
			return new SoftwareKey(file, password);
		} catch (IOException | GeneralSecurityException e) {
			LOG.warn("key store {}: {}", file, e.toString());
			Document.getInstance().showMessageDialog(this, "keystore.open.failure");
			return null;
		} finally {
			// The password array is zeroed on every path once the constructor has returned or
			// thrown.
			Arrays.fill(password, '\0');
		}
	}

	@Override
	public void setFilesToLoad(File[] files) {
		if (files != null) {
			// Each file is loaded on its own, so each one asks for its own password.
			Arrays.stream(files).forEach(this::setFileToLoad);
		}
	}

	@Override
	public File getLastFolder() {
		return lastFolder;
	}

	@Override
	public void removeSelectedKeyProviders() {
		// The list itself is not changed here; it is updated the next time stateChanged runs.
		keyList.getSelectedValuesList().forEach(step::removeKeyProvider);
	}

	@Override
	public KeyProvider getSelectedKeyProvider() {
		KeyProvider keyProvider = keyList.getSelectedValue();
		// With nothing selected and exactly one key loaded, that key is used; with no keys or
		// several keys and nothing selected, the result is null.
		return keyProvider != null || keyModel.size() != 1 ? keyProvider : keyModel.get(0);
	}

	@Override
	public FlatCertificate getSelectedCertificate() {
		// This view always answers null.
		return null;
	}

	@Override
	public KeyUsage getKeyUsage() {
		return step.getKeyUsage();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Rebuilds with the texts of the new locale; the keys stay in the step and in the kept
		// list model.
		removeAll();
		initGUI();
		revalidate();
	}
}
