package de.dalrefen.ecard.client.decrypt.control.step;

import de.dalrefen.ecard.client.control.step.AbstractSelectTargetDir;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.decrypt.gui.step.SelectTargetDirView;
import de.dalrefen.ecard.client.decrypt.model.formular.step.SelectDecryptTargetFolderFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.util.HashMap;

public class SelectTargetDir extends AbstractSelectTargetDir {
	/**
	 * This key text is what gets stored; changing it means saved settings are no longer found.
	 */
	private static final String EXTRACT_ZIP_AFTER_DECRYPT = "extractZipAftrerDecrypt";

	public SelectTargetDir() {
		super(StepFactory.StepName.selecttargetfolder);
	}

	@Override
	public void setJComponent() {
		viewPanel = new SelectTargetDirView(this);
	}

	/**
	 * Liefert ob die zip Verschlüsselte Datei die mit eCard erzeugt wurde
	 * entpackt werden soll
	 * 
	 * @return Ob die zio Verschlüsselte Datei die mit eCard erzeugt wurde
	 *         entpackt werden soll
	 */
	public boolean isExtractZipAfterDecrypt() {
		// Reads the stored step property rather than the form; a missing property gives false.
		String extract = stepProperties.getProperty(EXTRACT_ZIP_AFTER_DECRYPT);
		return Boolean.valueOf(extract);
	}

	/**
	 * Liefert ob laut Formular die zip Verschlüsselte Datei die mit eCard
	 * erzeugt wurde entpackt werden soll
	 * 
	 * @return ob die zip Verschlüsselte Datei entpackt werden soll
	 */
	public boolean extractZipAfterDecrypt() {
		// Reads the form only; null or another form type gives false.
		if (form instanceof SelectDecryptTargetFolderFormular) {
			Boolean extractZipArchiv=((SelectDecryptTargetFolderFormular) form).extractZipArchiv();
			return extractZipArchiv!=null && extractZipArchiv;
		} else {
			return false;
		}
	}

	/**
	 * Setzt ob die zip Verschlüsselte Datei die mit eCard erzeugt wurde
	 * entpackt werden soll.
	 * Ist dieser Wert <code>true</code> und eine Zip Datei wird mit eCard
	 * entschlüsselt,wird das Archiv nach dem entschlüsseln entpackt. In diesem
	 * Fall entfällt auch die Auswahl eines eigenen Zielordners, anosnsten wird
	 * der Zielordner manuell ausgewählt
	 * 
	 * @param extractZipArchiv
	 *            ob die zip Verschlüsselte Datei die mit eCard erzeugt wurde
	 *            entpackt werden soll
	 */
	public void extractZipAfterDecrypt(boolean extractZipArchiv) {
		// The step property is written even when the form is of another type.
		if (form instanceof SelectDecryptTargetFolderFormular) {
			((SelectDecryptTargetFolderFormular) form).extractZipArchiv(extractZipArchiv);
		}
		stepProperties.setProperty(EXTRACT_ZIP_AFTER_DECRYPT, Boolean.toString(extractZipArchiv));
	}

	@Override
	public boolean setProcessFormular(StepFormular form) {
		if (!(form instanceof SelectDecryptTargetFolderFormular)) {
			return false;
		} else {
			if (!super.setProcessFormular(form)) {
				return false;
			}
			this.form = form;

			SelectDecryptTargetFolderFormular decryptFormular = (SelectDecryptTargetFolderFormular) this.form;
			// A formular without a value takes it from the step properties, default false.
			// Otherwise the formular value is written back, so the properties follow the latest
			// formular.
			if (decryptFormular.extractZipArchiv() == null) {
				decryptFormular.extractZipArchiv(Boolean.parseBoolean(stepProperties.getProperty(EXTRACT_ZIP_AFTER_DECRYPT, Boolean.FALSE.toString())));
			} else {
				extractZipAfterDecrypt(decryptFormular.extractZipArchiv());
			}
			return true;
		}
	}

	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<String, LicenceTyp>();
		processLicenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/unzip", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/targetfolder", LicenceTyp.enable);
		// The local copy folder option is hidden and disabled by default, unlike the others.
		processLicenceTypes.put(getLicenceTypKey() + "/localcopyfolder", LicenceTyp.hide_disable);
		return processLicenceTypes;
	}
}
