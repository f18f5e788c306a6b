package de.dalrefen.ecard.client.gui.view.component;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the locale of the texts shown. Views register here and rebuild themselves when the locale
 * changes, or when a change is forced (e.g. after a new font size).
 */
public final class LocaleChanger {

	private static final Logger LOG = LogManager.getLogger(LocaleChanger.class);

	public static final String PROPERTY_LOCALE = "locale";

	private static final LocaleChanger INSTANCE = new LocaleChanger();

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private Locale actualLocale = Locale.getDefault();

	private LocaleChanger() {
	}

	public static LocaleChanger getInstance() {
		return INSTANCE;
	}

	public void addObserver(final PropertyChangeListener listener) {
		support.addPropertyChangeListener(PROPERTY_LOCALE, listener);
	}

	public Locale getActualLocale() {
		return actualLocale;
	}

	/**
	 * Sets the locale and tells the observers on the event thread. With force the observers are
	 * told even if the locale stays the same.
	 */
	public void setLocale(final Locale locale, final boolean force) {
		if (locale == null) {
			return;
		}
		final Locale oldLocale = actualLocale;
		if (!force && locale.equals(oldLocale)) {
			return;
		}
		LOG.debug("locale {} -> {}", oldLocale, locale);
		actualLocale = locale;
		Locale.setDefault(locale);
		JComponent.setDefaultLocale(locale);
		final Runnable notify = () -> {
			for (final PropertyChangeListener listener : support.getPropertyChangeListeners(PROPERTY_LOCALE)) {
				listener.propertyChange(new java.beans.PropertyChangeEvent(this, PROPERTY_LOCALE, oldLocale, locale));
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			notify.run();
		} else {
			SwingUtilities.invokeLater(notify);
		}
	}
}
