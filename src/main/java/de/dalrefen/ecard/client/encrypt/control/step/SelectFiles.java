package de.dalrefen.ecard.client.encrypt.control.step;

import de.dalrefen.ecard.client.encrypt.gui.step.SelectFilesView;
import de.dalrefen.ecard.client.model.ProcessFileSeen;

/**
 * Step that keeps the files chosen for encryption; it works as the decrypt one and shows the
 * encrypt file list, which expects to be told about removed files.
 */
public class SelectFiles extends de.dalrefen.ecard.client.decrypt.control.step.SelectFiles {

	@Override
	public void setJComponent() {
		viewPanel = new SelectFilesView(this);
	}

	@Override
	public boolean removeFile(ProcessFileSeen fileToRemove) {
		boolean removed = super.removeFile(fileToRemove);
		notifyAllStateChangeListener(fileToRemove, null);
		return removed;
	}
}
