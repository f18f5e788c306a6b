package de.dalrefen.ecard.client.gui.dialog.config;

import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * One page of the settings dialog for a process. The dialog calls load() when it opens and save()
 * when the user confirms; a page registers with the LocaleChanger and rebuilds itself in
 * propertyChange.
 */
public abstract class ProcessConfigComponent implements PropertyChangeListener {

	/** Help id of the page. */
	public abstract String getHelpContext();

	/** Icon of the page, may be null. */
	public abstract Icon getIcon();

	/** Title of the page. */
	public abstract String getTitle();

	/** Fills the view from the process settings. */
	public abstract void load();

	/** Writes the view's values into the process settings. */
	public abstract void save();

	/** The page itself. */
	public abstract JComponent getView();

	/** Licence of the page: hidden pages are left out, pages not editable are disabled. */
	public abstract LicenceTyp getLicenceTyp();
}
