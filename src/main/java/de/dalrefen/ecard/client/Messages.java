package de.dalrefen.ecard.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Texts of the program: the default bundle plus the bundles the processes add. A bundle added
 * later wins over the ones added before it and over the default bundle. Bundles are looked up
 * again for the current default locale, so a locale change takes effect at once.
 */
public final class Messages {

	private static final Logger LOG = LogManager.getLogger(Messages.class);

	private static final String BUNDLE_NAME = "de.dalrefen.ecard.client.messages";

	private static final Map<String, ResourceBundle> ADDED_BUNDLES = new LinkedHashMap<>();

	private Messages() {
	}

	/**
	 * Adds a bundle under its name. A bundle of the same name replaces the earlier one.
	 */
	public static void addResourceBundle(String bundleName, ResourceBundle bundle) {
		if (bundleName == null || bundle == null) {
			return;
		}
		synchronized (ADDED_BUNDLES) {
			ADDED_BUNDLES.remove(bundleName);
			ADDED_BUNDLES.put(bundleName, bundle);
		}
	}

	/**
	 * @return the text of the key, or "!key!" if no bundle holds it
	 */
	public static String getString(String key) {
		String value = lookup(key);
		if (value == null) {
			LOG.debug("missing text: {}", key);
			return '!' + key + '!';
		}
		return value;
	}

	/**
	 * @return the text of the key, or defaultValue if no bundle holds it
	 */
	public static String getString(String key, String defaultValue) {
		String value = lookup(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * @return the text of the key, or null if no bundle holds it
	 */
	public static String getResource(String key) {
		return lookup(key);
	}

	private static String lookup(String key) {
		if (key == null) {
			return null;
		}
		List<Map.Entry<String, ResourceBundle>> added;
		synchronized (ADDED_BUNDLES) {
			added = new ArrayList<>(ADDED_BUNDLES.entrySet());
		}
		for (int i = added.size() - 1; i >= 0; i--) {
			ResourceBundle bundle = currentBundle(added.get(i).getKey(), added.get(i).getValue());
			if (bundle.containsKey(key)) {
				return bundle.getString(key);
			}
		}
		ResourceBundle defaultBundle = currentBundle(BUNDLE_NAME, null);
		if (defaultBundle != null && defaultBundle.containsKey(key)) {
			return defaultBundle.getString(key);
		}
		return null;
	}

	private static ResourceBundle currentBundle(String bundleName, ResourceBundle fallback) {
		try {
			return ResourceBundle.getBundle(bundleName, Locale.getDefault());
		} catch (MissingResourceException e) {
			return fallback;
		}
	}
}
