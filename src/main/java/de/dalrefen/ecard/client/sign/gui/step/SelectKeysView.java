/*
 * Builds the Swing panel of the key selection step and keeps it in line with the SelectKeys step,
 * which holds the chosen key providers. The buttons get their actions from the document's action
 * factory with this view as handler, so results come back through the handler methods here: a
 * chosen key store file goes to loadKeyStore, the alias actions open or answer an alias popup,
 * remove drops the selected provider, and a chosen reader connects a card. Each of these changes
 * the step. State changes the step reports arrive at stateChanged, which refills the list,
 * checkbox and card label on the event dispatch thread. A locale change rebuilds the whole panel
 * through propertyChange.
 */
package de.dalrefen.ecard.client.sign.gui.step;

import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.AbstractSignerAction;
import de.dalrefen.ecard.client.action.AliasSelectionHandler;
import de.dalrefen.ecard.client.action.IFDSelectionHandler;
import de.dalrefen.ecard.client.action.RemoveKeyProvidersHandler;
import de.dalrefen.ecard.client.action.SelectedCertificateHandler;
import de.dalrefen.ecard.client.action.SelectedFileHandler;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.decrypt.gui.PasswordDialog;
import de.dalrefen.ecard.client.gui.dialog.ErrorDialog;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.CurvedBorder;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.model.keyprovider.CardKey;
import de.dalrefen.ecard.client.model.keyprovider.BNotKKey;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.model.keyprovider.SignServiceInterface;
import de.dalrefen.ecard.client.model.keyprovider.SignServiceKey;
import de.dalrefen.ecard.client.model.keyprovider.SoftwareKey;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.control.step.SelectKeys;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.UnrecoverableKeyException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * View of the sign step "select keys": loads a software key store (PKCS#12, .p12 / .pfx) with its
 * password, lets the user choose one of its keys and remove it again. A key store can be kept as
 * the standard; it is then loaded when the process starts.
 */
public class SelectKeysView extends JPanel implements StepChangedListener, SelectedFileHandler,
		AliasSelectionHandler, RemoveKeyProvidersHandler, IFDSelectionHandler, PropertyChangeListener,
		SelectedCertificateHandler {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(SelectKeysView.class);

	/**
	 * Application property key for the folder of the last chosen key store file; setFileToLoad
	 * writes it and getLastFolder reads it back.
	 */
	private static final String LAST_FOLDER = "last_keystore_folder";

	private final transient SelectKeys selectKeysStep;

	/**
	 * Holds only the software keys and sign service keys of the step, refilled by stateChanged; a
	 * card key is shown in cardLabel instead.
	 */
	private final DefaultListModel<KeyProvider> keyListModel = new DefaultListModel<>();

	private JList<KeyProvider> keyList;

	private IconButton aliasButton;

	private JCheckBox saveAsStandardBox;

	private JLabel cardLabel;

	/**
	 * True only while stateChanged refills the components; saveAsStandard returns at once while it
	 * is set.
	 */
	private boolean updating = false;

	/**
	 * initGUI must run before the registrations, because the step and locale callbacks use
	 * keyList, saveAsStandardBox and cardLabel, which it creates.
	 */
	public SelectKeysView(SelectKeys step) {
		this.selectKeysStep = step;
		initGUI();
		selectKeysStep.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	/**
	 * Also run again after removeAll on every locale change, so each call creates fresh components
	 * and assigns them to the fields anew.
	 */
	private void initGUI() {
		setLayout(new BorderLayout());
		add(new DescriptionPanel("step." + selectKeysStep.getStepName().getName()), BorderLayout.NORTH);

		final Document documentInstance = Document.getInstance();
		// The software panel has its own licence under the step's licence key plus "/software",
		// separate from the step licence.
		final LicenceTyp softwareLicence = documentInstance.getProductFunctions()
				.getLicence(selectKeysStep.getLicenceTypKey() + "/software");

		JPanel softwarePanel = new JPanel(new BorderLayout(5, 5));
		softwarePanel.setBorder(ComponentUtils.createTitledCurvedBorder("view.selectkeys.software.title"));

		keyList = new JList<>(keyListModel);
		keyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		keyList.setVisibleRowCount(4);
		keyList.setCellRenderer(new KeyProviderRenderer());
		// Each selection change decides again whether the alias button can be used.
		keyList.addListSelectionListener(e -> updateAliasButton());
		JScrollPane scrollPane = new JScrollPane(keyList);
		scrollPane.setBorder(CurvedBorder.createDefault());
		softwarePanel.add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new GridLayout(4, 1));
		IconButton loadButton = new IconButton();
		loadButton.setAction(documentInstance.getActionFactory().createLoadSoftwareKeyStore(this, true, false));
		buttonPanel.add(loadButton);
		aliasButton = new IconButton();
		// Created with a null alias; chooseAlias creates one action of the same kind per alias for
		// its popup menu.
		aliasButton.setAction(documentInstance.getActionFactory().createAliasSelectionAction(this, null));
		buttonPanel.add(aliasButton);
		IconButton removeButton = new IconButton();
		removeButton.setAction(documentInstance.getActionFactory().createRemoveKeyProvidersAction(this));
		buttonPanel.add(removeButton);
		IconButton certificateButton = new IconButton();
		certificateButton.setAction(documentInstance.getActionFactory().createShowCertificateAction(this));
		buttonPanel.add(certificateButton);
		softwarePanel.add(buttonPanel, BorderLayout.WEST);

		saveAsStandardBox = new JCheckBox(Messages.getString("view.selectkeys.saveasstandard"));
		saveAsStandardBox.addActionListener(e -> saveAsStandard(saveAsStandardBox.isSelected()));
		softwarePanel.add(ComponentUtils.layoutCheckbox(saveAsStandardBox), BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout());
		JComponentUtils.setLookByLicence(softwarePanel, softwareLicence, content, BorderLayout.NORTH);
		JPanel remotePanel = new JPanel(new GridLayout(1, 2, 5, 5));
		remotePanel.setBorder(ComponentUtils.createTitledCurvedBorder("view.selectkeys.remote.title"));
		// The server URL is read from the process config only when the button is pressed, since
		// the supplier runs in the button's handler.
		addRemoteKeyButton(remotePanel, "signservice", () -> SignServiceKey.connect(signConfig().getDrarirenServerUrl()));
		addRemoteKeyButton(remotePanel, "BNotK", () -> BNotKKey.connect(signConfig().getBNotKServerUrl()));
		JPanel remoteArea = new JPanel(new BorderLayout());
		remoteArea.add(remotePanel, BorderLayout.NORTH);
		content.add(remoteArea, BorderLayout.CENTER);
		JPanel cardPanel = new JPanel(new BorderLayout(5, 5));
		cardPanel.setBorder(ComponentUtils.createTitledCurvedBorder("keyprovider.card.title"));
		JPanel cardButtonPanel = new JPanel(new GridLayout(2, 1));
		IconButton readerButton = new IconButton();
		readerButton.setAction(documentInstance.getActionFactory().createIFDSelectionAction(this, null));
		cardButtonPanel.add(readerButton);
		IconButton resetCardButton = new IconButton();
		resetCardButton.setAction(documentInstance.getActionFactory().createResetCardAction());
		cardButtonPanel.add(resetCardButton);
		cardPanel.add(cardButtonPanel, BorderLayout.WEST);
		cardLabel = new JLabel();
		cardPanel.add(cardLabel, BorderLayout.CENTER);
		content.add(cardPanel, BorderLayout.SOUTH);
		add(content, BorderLayout.CENTER);

		// Fills list, checkbox and card label from the step before the licence looks are applied.
		stateChanged(null);
		JComponentUtils.setLookByLicence(this, selectKeysStep.getLicenceTyp());
		// Only when the step licence is editable does the software licence get applied to its
		// panel on top of the step licence.
		if (selectKeysStep.getLicenceTyp().isEditable()) {
			JComponentUtils.setLookByLicence(softwarePanel, softwareLicence);
		}
		updateAliasButton();
	}

	/**
	 * Adds a button (shown as the licence "&lt;step&gt;/&lt;name&gt;" says) that fetches the key of a
	 * signing service and puts it into the form in place of the keys chosen before.
	 */
	private void addRemoteKeyButton(JPanel panel, String name, Supplier<KeyProvider> connect) {
		JButton button = new JButton(Messages.getString("view.selectkeys." + name));
		button.addActionListener(e -> {
			// A null provider leaves the keys chosen so far untouched.
			KeyProvider keyProvider = connect.get();
			if (keyProvider != null) {
				selectKeysStep.removeAllPropertiesProvider();
				selectKeysStep.addKeyProvider(keyProvider);
			}
		});
		panel.add(button);
		// The licence key is the step's licence key plus "/" and the button name, e.g. ending in
		// "/signservice".
		JComponentUtils.setLookByLicence(button, Document.getInstance().getProductFunctions()
				.getLicence(selectKeysStep.getLicenceTypKey() + "/" + name));
	}

	private SignConfig signConfig() {
		// Relies on the parent process's config being a SignConfig; any other type fails the cast.
		return (SignConfig) selectKeysStep.getParent().getConfig();
	}

	/**
	 * Loads the key store kept as the standard in the settings (keyprovider/_0/softwareKP), unless
	 * it is chosen already. The password is asked for.
	 */
	public void loadKeyStoreFromXMLProperties() {
		final Path keyStorePath = selectKeysStep.getSWkeyStore();
		if (keyStorePath == null) {
			return;
		}
		// Compared as absolute files, so a relative and an absolute name of the same store count
		// as one and the store is not loaded twice.
		final File keyStoreFile = keyStorePath.toFile().getAbsoluteFile();
		for (KeyProvider keyProvider : selectKeysStep.getKeyProviderToUse()) {
			if (keyProvider instanceof SoftwareKey && ((SoftwareKey) keyProvider).getKeyStoreFile().equals(keyStoreFile)) {
				return;
			}
		}
		// A missing standard store is only logged; no dialog is shown.
		if (!keyStoreFile.isFile()) {
			LOG.warn("standard key store {} not found", keyStoreFile);
			return;
		}
		// The password dialog needs the event dispatch thread, so calls from other threads are
		// queued onto it.
		if (SwingUtilities.isEventDispatchThread()) {
			loadKeyStore(keyStoreFile);
		} else {
			SwingUtilities.invokeLater(() -> loadKeyStore(keyStoreFile));
		}
	}

	/**
	 * Asks for the password and puts the keys of the store into the form in place of the keys
	 * chosen before.
	 */
	private void loadKeyStore(File keyStoreFile) {
		char[] password = PasswordDialog.ask(dialogParent(), "keystore", false);
		// A null password ends without any change to the keys.
		if (password == null) {
			return;
		}
		String path = keyStoreFile.getAbsolutePath();
		try {
			SoftwareKey softwareKey = new SoftwareKey(keyStoreFile, password);
			// A store with no aliases is reported and not added.
			if (softwareKey.getAliases().isEmpty()) {
				showError("keystore.nokey", path);
				return;
			}
			selectKeysStep.removeAllPropertiesProvider();
			selectKeysStep.addKeyProvider(softwareKey);
			// When the step keeps a standard, the newly loaded store becomes that standard.
			if (selectKeysStep.isSaveAsStandard()) {
				selectKeysStep.setFromConfigSWProvider(path);
			}
			// Without a preselected alias the store is selected in the list and the alias popup is
			// opened at once.
			if (softwareKey.getSelectedAlias() == null) {
				keyList.setSelectedValue(softwareKey, true);
				chooseAlias(softwareKey);
			}
		} catch (IOException | GeneralSecurityException e) {
			LOG.warn("key store {} not loaded: {}", path, e.toString());
			// The error text depends on whether an UnrecoverableKeyException lies anywhere in the
			// cause chain.
			showError(isWrongPassword(e) ? "keystore.wrongpassword" : "keystore.failure", path);
		} finally {
			// The password array is zeroed on every path once the dialog returned it, including
			// the empty-store return and errors.
			Arrays.fill(password, '\0');
		}
	}

	private static boolean isWrongPassword(Throwable e) {
		// Follows the causes down to the last; e.g. an IOException caused by an
		// UnrecoverableKeyException counts as a wrong password.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof UnrecoverableKeyException) {
				return true;
			}
		}
		return false;
	}

	private Component dialogParent() {
		// While this view is not on screen, for example when the standard store is loaded at
		// process start, the main frame parents the dialogs.
		return isShowing() ? this : Document.getInstance().getFrame();
	}

	private void showError(String id, String path) {
		// The message "dialog.<id>.message" gets the key store path as its first argument.
		ErrorDialog.showDialog(dialogParent(), id,
				MessageFormat.format(Messages.getString("dialog." + id + ".message"), path), null);
	}

	/**
	 * Keeps the loaded key store as the standard (or not); as standard the step is passed over
	 * next time once the key is loaded.
	 */
	private void saveAsStandard(boolean standard) {
		if (updating) {
			return;
		}
		// The path stays null when unchecked or when no software key is chosen, so the stored
		// standard is cleared.
		String path = null;
		if (standard) {
			// Only the first software key in the step is kept as standard.
			for (KeyProvider keyProvider : selectKeysStep.getKeyProviderToUse()) {
				if (keyProvider instanceof SoftwareKey) {
					path = ((SoftwareKey) keyProvider).getKeyStoreFile().getAbsolutePath();
					break;
				}
			}
		}
		selectKeysStep.setFromConfigSWProvider(path);
		// The skip flag follows the checkbox, so unchecking also stops skipping the step.
		selectKeysStep.skipStep(standard);
	}

	/**
	 * Opens a menu with the keys of the provider to choose from.
	 */
	private void chooseAlias(KeyProvider keyProvider) {
		List<String> aliases = keyProvider.getAliases();
		if (aliases.isEmpty()) {
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		for (String alias : aliases) {
			AbstractSignerAction action = Document.getInstance().getActionFactory().createAliasSelectionAction(this, alias);
			action.putValue(Action.NAME, keyProvider.getDisplayName(alias));
			menu.add(action);
		}
		// The popup opens under the alias button when it is visible, otherwise under the list.
		Component invoker = aliasButton.isShowing() ? aliasButton : keyList;
		if (invoker.isShowing()) {
			menu.show(invoker, 0, invoker.getHeight());
		} else {
			// When neither is on screen the provider's default alias is taken without asking, and
			// the form is told.
			keyProvider.setSelectedAlias(keyProvider.getDefaultAlias());
			keysChanged();
		}
	}

	private KeyProvider selectedProvider() {
		KeyProvider keyProvider = keyList.getSelectedValue();
		// With exactly one entry and no selection that entry counts as selected; with two entries
		// and none clicked the result is null.
		if (keyProvider == null && keyListModel.size() == 1) {
			keyProvider = keyListModel.get(0);
		}
		return keyProvider;
	}

	private void updateAliasButton() {
		KeyProvider keyProvider = selectedProvider();
		// Enabled only for more than one alias and an editable licence, since a single alias
		// leaves nothing to choose.
		aliasButton.setEnabled(keyProvider != null && keyProvider.getAliases().size() > 1
				&& selectKeysStep.getLicenceTyp().isEditable());
	}

	private void keysChanged() {
		// Tells the step that its form changed, with no source object attached.
		selectKeysStep.formularChanged(new FormularChangedEvent(null));
	}

	// SelectedFileHandler (key store file chooser)

	@Override
	public void setFileToLoad(File file) {
		if (file == null) {
			return;
		}
		// The folder is remembered before loading, so it is kept even when the load fails.
		selectKeysStep.setApplicationProperty(LAST_FOLDER, file.getAbsoluteFile().getParent());
		loadKeyStore(file.getAbsoluteFile());
	}

	@Override
	public void setFilesToLoad(File[] files) {
		// Only the first of several files is loaded.
		if (files != null && files.length > 0) {
			setFileToLoad(files[0]);
		}
	}

	@Override
	public File getLastFolder() {
		String folder = selectKeysStep.getApplicationProperty(LAST_FOLDER);
		// Null when no folder has been remembered yet.
		return folder != null ? new File(folder) : null;
	}

	// AliasSelectionHandler

	@Override
	public void aliasWasSelected() {
		KeyProvider keyProvider = selectedProvider();
		if (keyProvider != null) {
			chooseAlias(keyProvider);
		}
	}

	@Override
	public void aliasSelected(String alias) {
		// The alias goes to the provider selected in the list at the time of the call.
		KeyProvider keyProvider = selectedProvider();
		if (keyProvider != null) {
			keyProvider.setSelectedAlias(alias);
			LOG.info("key chosen: {}", keyProvider.getDisplayName(alias));
			keysChanged();
		}
	}

	// RemoveKeyProvidersHandler

	@Override
	public void removeSelectedKeyProviders() {
		KeyProvider keyProvider = selectedProvider();
		if (keyProvider != null) {
			selectKeysStep.removeKeyProvider(keyProvider);
			// Removing a software key while a standard is kept clears the standard and the skip
			// flag, then refreshes the view so the checkbox shows it.
			if (keyProvider instanceof SoftwareKey && selectKeysStep.isSaveAsStandard()) {
				saveAsStandard(false);
				stateChanged(null);
			}
		}
	}

	// IFDSelectionHandler (the card in the chosen reader replaces the keys chosen before)

	@Override
	public void terminalSelected(String terminalName) {
		// A connected card replaces all keys chosen before; a null result changes nothing.
		CardKey cardKey = CardKey.connect(dialogParent(), terminalName);
		if (cardKey != null) {
			selectKeysStep.removeAllPropertiesProvider();
			selectKeysStep.addKeyProvider(cardKey);
		}
	}

	// SelectedCertificateHandler (the chosen key, else the only one, else the card)

	@Override
	public KeyProvider getSelectedKeyProvider() {
		KeyProvider keyProvider = selectedProvider();
		List<KeyProvider> keyProviders = selectKeysStep.getKeyProviderToUse();
		// Falls back to the step's first provider, which may be a card key not in the list; e.g.
		// with only a card connected the card is returned, with no keys null.
		return keyProvider != null || keyProviders.isEmpty() ? keyProvider : keyProviders.get(0);
	}

	@Override
	public FlatCertificate getSelectedCertificate() {
		return null;
	}

	@Override
	public KeyUsage getKeyUsage() {
		return selectKeysStep.getKeyUsage();
	}

	// StepChangedListener

	@Override
	public void stateChanged(ChangeEvent e) {
		// Calls from other threads are posted to the event dispatch thread and handled there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> stateChanged(e));
			return;
		}
		updating = true;
		try {
			// The selection is taken before clear drops it and is restored only if the same
			// provider is still in the step.
			KeyProvider selected = keyList.getSelectedValue();
			keyListModel.clear();
			for (KeyProvider keyProvider : selectKeysStep.getKeyProviderToUse()) {
				if (keyProvider instanceof SoftwareKey || keyProvider instanceof SignServiceInterface) {
					keyListModel.addElement(keyProvider);
				}
			}
			if (selected != null && keyListModel.contains(selected)) {
				keyList.setSelectedValue(selected, false);
			}
			saveAsStandardBox.setSelected(selectKeysStep.isSaveAsStandard());
			// The reader text is shown first and replaced by the card key's text if the step has
			// one; with several card keys the last one wins.
			cardLabel.setText(CardKey.getCardReaderText());
			for (KeyProvider keyProvider : selectKeysStep.getKeyProviderToUse()) {
				if (keyProvider instanceof CardKey) {
					cardLabel.setText(keyProvider.toString());
				}
			}
			// Repaints so that alias changes inside the providers show up in the rendered entries.
			keyList.repaint();
			updateAliasButton();
		} finally {
			updating = false;
		}
	}

	@Override
	public void setActive(boolean active) {
		// Activation refreshes the view from the step; deactivation does nothing.
		if (active) {
			stateChanged(null);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// A locale change discards all components and builds them again with the new texts.
		removeAll();
		initGUI();
		revalidate();
	}

	/**
	 * Shows a key store with the name of the chosen key.
	 */
	private static final class KeyProviderRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// Providers other than software keys are shown by their toString text.
			String text = String.valueOf(value);
			if (value instanceof SoftwareKey) {
				SoftwareKey softwareKey = (SoftwareKey) value;
				String alias = softwareKey.getSelectedAlias();
				// A software key entry shows the display name of the chosen alias, or the no-alias
				// text, and only the file name of the store, not its folder.
				text = MessageFormat.format(Messages.getString("view.selectkeys.software.entry"),
						alias != null ? softwareKey.getDisplayName(alias) : Messages.getString("view.selectkeys.noalias"),
						softwareKey.getKeyStoreFile().getName());
			}
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}
}
