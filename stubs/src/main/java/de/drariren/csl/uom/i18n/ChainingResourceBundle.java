/*
 * Stand-in for the maker's signature library (csl): a resource bundle with overlays, where keys of
 * a later overlay hide the same keys of the base bundle and earlier overlays.
 */
package de.drariren.csl.uom.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A base bundle plus overlay bundles.
 */
public class ChainingResourceBundle extends ResourceBundle {

	private final List<ResourceBundle> bundles = new ArrayList<>();

	public ChainingResourceBundle(ResourceBundle base) {
		bundles.add(base);
	}

	/**
	 * @param baseName bundle loaded for the default locale and put on top of the chain
	 */
	public void addOverlay(String baseName) {
		bundles.add(0, ResourceBundle.getBundle(baseName));
	}

	@Override
	protected Object handleGetObject(String key) {
		for (ResourceBundle bundle : bundles) {
			if (bundle.containsKey(key)) {
				return bundle.getObject(key);
			}
		}
		return null;
	}

	@Override
	public Enumeration<String> getKeys() {
		Set<String> keys = new LinkedHashSet<>();
		for (ResourceBundle bundle : bundles) {
			keys.addAll(bundle.keySet());
		}
		return Collections.enumeration(keys);
	}
}
