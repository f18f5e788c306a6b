package de.dalrefen.ecard.client.decrypt.model.formular.process.impl;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.ProcessFileSeen;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.AbstractProcessFormular;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the decrypt and the encrypt form have in common: the files, the key providers (or a
 * password instead), the skipped steps and the target folder. Null values mean "not chosen
 * yet"; the steps then take their stored settings.
 */
public abstract class CryptFormular extends AbstractProcessFormular<ProcessFileSeen>
		implements SelectFilesFormular, SelectKeysFormular {

	private static final Logger LOG = LogManager.getLogger(CryptFormular.class);

	private final Map<KeyUsage, List<KeyProvider>> keyProviders = new EnumMap<>(KeyUsage.class);

	private String serialnumber;

	private Boolean usePassword;

	protected CryptFormular() {
	}

	protected CryptFormular(CryptFormular formular) {
		super(formular);
		for (Map.Entry<KeyUsage, List<KeyProvider>> entry : formular.keyProviders.entrySet()) {
			keyProviders.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		serialnumber = formular.serialnumber;
		usePassword = formular.usePassword;
	}

	@Override
	public void setDefault() {
		super.setDefault();
		selectedFiles.clear();
		keyProviders.clear();
		serialnumber = null;
		usePassword = null;
	}

	@Override
	public synchronized List<KeyProvider> getKeyProvider(KeyUsage keyUsage) {
		List<KeyProvider> providers = keyProviders.get(keyUsage);
		return providers != null ? new ArrayList<>(providers) : new ArrayList<>();
	}

	@Override
	public synchronized void addKeyProvider(KeyProvider keyProvider, KeyUsage keyUsage) {
		List<KeyProvider> providers = keyProviders.computeIfAbsent(keyUsage, usage -> new ArrayList<>());
		if (keyProvider != null && !providers.contains(keyProvider)) {
			providers.add(keyProvider);
		}
	}

	@Override
	public synchronized void removeKeyProvider(KeyProvider keyProvider, KeyUsage keyUsage) {
		List<KeyProvider> providers = keyProviders.get(keyUsage);
		if (providers != null) {
			providers.remove(keyProvider);
		}
	}

	@Override
	public String getSerialnumber() {
		return serialnumber;
	}

	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}

	public Boolean usePassword() {
		return usePassword;
	}

	public void usePassword(boolean usePassword) {
		this.usePassword = usePassword;
	}

	/**
	 * Fills the current form of the process with the values of a request (for the process
	 * helpers). Values that are null, empty or useDefault leave the form (and so the stored
	 * settings) as they are.
	 *
	 * @param serialnumber serial number of the card to use
	 * @param inputFile paths of the files; only existing files are taken
	 * @param password use a password instead of keys
	 * @param replaceFiles replace the files already in the form instead of adding to them
	 * @return the filled form, or null if there is no such process or form
	 */
	public static <F extends CryptFormular> F fill(ProcessName processName, Class<F> type, String serialnumber,
			String[] inputFile, TargetFolderType targetFolderType, String outputFolder, BooleanTriState password,
			boolean replaceFiles) {
		ProcessI process = Document.getInstance().getProcessFactory().getProcess(processName);
		if (process == null) {
			return null;
		}
		ProcessFormular processFormular = Document.getInstance().getProcessFactory().getProcessesFormular(process);
		if (!type.isInstance(processFormular)) {
			LOG.warn("no {} form: {}", processName, processFormular);
			return null;
		}
		F formular = type.cast(processFormular);
		if (replaceFiles) {
			formular.removeAllFiles();
		}
		if (inputFile != null) {
			for (String path : inputFile) {
				File file = path != null ? new File(path) : null;
				if (file == null || !file.isFile()) {
					LOG.warn("not a file: {}", path);
				} else if (formular.getSelectedFiles().stream()
						.noneMatch(selected -> selected.getFile().getAbsolutePath().equals(file.getAbsolutePath()))) {
					formular.addSelectedFile(new ProcessFileSeen(file));
				}
			}
		}
		if (targetFolderType != null && targetFolderType != TargetFolderType.useDefault) {
			formular.setTargetFolderType(targetFolderType);
		}
		if (outputFolder != null && !outputFolder.isEmpty()) {
			formular.setTargetFolder(outputFolder);
		}
		if (password != null && password != BooleanTriState.useDefault) {
			formular.usePassword(password == BooleanTriState.yes);
		}
		formular.setSerialnumber(serialnumber);
		LOG.info("{} form filled: {} files", processName, formular.getSelectedFiles().size());
		return formular;
	}
}
