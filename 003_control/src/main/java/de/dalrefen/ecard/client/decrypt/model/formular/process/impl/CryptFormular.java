package de.dalrefen.ecard.client.decrypt.model.formular.process.impl;

import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.ProcessFileSeen;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectKeysFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectTargetFolderFormular;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the decrypt and the encrypt form have in common: the files, the key providers (or a
 * password instead), the skipped steps and the target folder. Null values mean "not chosen
 * yet"; the steps then take their stored settings.
 */
public abstract class CryptFormular implements ProcessFormular, SelectFilesFormular, SelectKeysFormular,
		SelectTargetFolderFormular {

	private final List<ProcessFileSeen> selectedFiles = new CopyOnWriteArrayList<>();

	private final Map<KeyUsage, List<KeyProvider>> keyProviders = new EnumMap<>(KeyUsage.class);

	private final Set<StepName> skippedSteps = EnumSet.noneOf(StepName.class);

	private String serialnumber;

	private Boolean usePassword;

	private String targetFolder;

	private String localCopyFolder;

	private TargetFolderType targetFolderType;

	protected CryptFormular() {
	}

	protected CryptFormular(CryptFormular formular) {
		selectedFiles.addAll(formular.selectedFiles);
		for (Map.Entry<KeyUsage, List<KeyProvider>> entry : formular.keyProviders.entrySet()) {
			keyProviders.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		skippedSteps.addAll(formular.skippedSteps);
		serialnumber = formular.serialnumber;
		usePassword = formular.usePassword;
		targetFolder = formular.targetFolder;
		localCopyFolder = formular.localCopyFolder;
		targetFolderType = formular.targetFolderType;
	}

	@Override
	public void setDefault() {
		selectedFiles.clear();
		keyProviders.clear();
		skippedSteps.clear();
		serialnumber = null;
		usePassword = null;
		targetFolder = null;
		localCopyFolder = null;
		targetFolderType = null;
	}

	@Override
	public List<ProcessFileSeen> getSelectedFiles() {
		return selectedFiles;
	}

	@Override
	public void addSelectedFile(ProcessFileSeen file) {
		if (file != null) {
			selectedFiles.add(file);
		}
	}

	@Override
	public boolean removeSelectedFile(ProcessFileSeen file) {
		return selectedFiles.remove(file);
	}

	public void removeAllFiles() {
		selectedFiles.clear();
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

	@Override
	public boolean skipStep(StepName stepName) {
		return skippedSteps.contains(stepName);
	}

	@Override
	public void skipStep(boolean skip, StepName stepName) {
		if (skip) {
			skippedSteps.add(stepName);
		} else {
			skippedSteps.remove(stepName);
		}
	}

	public Boolean usePassword() {
		return usePassword;
	}

	public void usePassword(boolean usePassword) {
		this.usePassword = usePassword;
	}

	@Override
	public String getTargetFolder() {
		return targetFolder;
	}

	@Override
	public void setTargetFolder(String targetFolder) {
		this.targetFolder = targetFolder;
	}

	@Override
	public String getLocalCopyFolder() {
		return localCopyFolder;
	}

	@Override
	public void setLocalCopyFolder(String localCopyFolder) {
		this.localCopyFolder = localCopyFolder;
	}

	@Override
	public TargetFolderType getTargetFolderType() {
		return targetFolderType;
	}

	@Override
	public void setTargetFolderType(TargetFolderType targetFolderType) {
		this.targetFolderType = targetFolderType;
	}
}
