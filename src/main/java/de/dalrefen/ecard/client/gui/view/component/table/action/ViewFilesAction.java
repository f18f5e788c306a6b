package de.dalrefen.ecard.client.gui.view.component.table.action;

import de.dalrefen.ecard.client.model.ViewableProcessFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Table cell value that stands for "show these files". The show action records in it whether
 * showing succeeded.
 */
public class ViewFilesAction {

	private final List<ViewableProcessFile> files = new ArrayList<>();

	private boolean showSuccess = false;

	public ViewFilesAction(final ViewableProcessFile file) {
		if (file != null) {
			files.add(file);
		}
	}

	public List<ViewableProcessFile> getFiles() {
		return files;
	}

	public boolean isShowSuccess() {
		return showSuccess;
	}

	public void setShowSuccess(final boolean showSuccess) {
		this.showSuccess = showSuccess;
	}
}
