package de.dalrefen.ecard.client.model.licence;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers which licence a function has. The defaults are the ones the processes and their steps
 * declare (getDefaultLicenceTypes) plus the general keys of {@link Licence.Keys}. A key that is not
 * declared takes the licence of its nearest declared parent path, else enable. A dynamic licence
 * given with a request can only narrow these defaults, never widen them.
 */
public class ProductFunctions {

	private static final Logger LOG = LogManager.getLogger(ProductFunctions.class);

	private Map<String, LicenceTyp> defaults;

	private int defaultsProcessCount = -1;

	private final Map<String, LicenceTyp> dynamicLicence = new HashMap<>();

	/**
	 * @return the licence of the key (a slash path such as "process/sign/selectkeys")
	 */
	public LicenceTyp getLicence(String key) {
		Collection<ProcessI> processes = Document.getInstance().getProcessFactory().getProcesses();
		synchronized (this) {
			return getLicence(key, getDefaults(processes));
		}
	}

	private LicenceTyp getLicence(String key, Map<String, LicenceTyp> defaults) {
		LicenceTyp licence = nearest(defaults, key);
		if (licence == null) {
			licence = LicenceTyp.enable;
		}
		LicenceTyp dynamic = nearest(dynamicLicence, key);
		if (dynamic != null && dynamic.ordinal() > licence.ordinal()) {
			licence = dynamic;
		}
		return licence;
	}

	public LicenceTyp enableGeneralIntegratedWS() {
		return getLicence(Licence.Keys.general_integratedws.toString());
	}

	public LicenceTyp enableGeneralActionsSettingsSubsequentProcess() {
		return getLicence(Licence.Keys.general_actions_settings_subsequentprocess.toString());
	}

	/**
	 * Takes the licence of a request: nested XML, one element per path segment, the text being
	 * enable, disable or hide_disable. It replaces the licence of the request before; null or an
	 * empty text removes it. Entries can only narrow the defaults.
	 */
	public synchronized void loadDynamicLicence(String licenceXML) {
		dynamicLicence.clear();
		if (licenceXML == null || licenceXML.trim().isEmpty()) {
			return;
		}
		XMLProperties props = new XMLProperties(true);
		try {
			props.loadFromXML(new ByteArrayInputStream(licenceXML.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			LOG.warn("dynamic licence ignored: {}", e.getMessage());
			return;
		}
		for (String key : props.stringPropertyNames()) {
			try {
				dynamicLicence.put(key, LicenceTyp.valueOf(props.getProperty(key)));
			} catch (IllegalArgumentException e) {
				LOG.warn("dynamic licence: unknown value for {}: {}", key, props.getProperty(key));
			}
		}
		LOG.info("dynamic licence: {}", dynamicLicence);
	}

	private Map<String, LicenceTyp> getDefaults(Collection<ProcessI> processes) {
		if (defaults == null || defaultsProcessCount != processes.size()) {
			Map<String, LicenceTyp> newDefaults = new HashMap<>();
			for (Licence.Keys key : Licence.Keys.values()) {
				newDefaults.put(key.toString(), key.getDefaultTyp());
			}
			for (ProcessI process : processes) {
				Map<String, LicenceTyp> processDefaults = process.getDefaultLicenceTypes();
				if (processDefaults != null) {
					newDefaults.putAll(processDefaults);
				}
			}
			defaults = newDefaults;
			defaultsProcessCount = processes.size();
		}
		return defaults;
	}

	private static LicenceTyp nearest(Map<String, LicenceTyp> licences, String key) {
		String path = key;
		while (path != null && !path.isEmpty()) {
			LicenceTyp licence = licences.get(path);
			if (licence != null) {
				return licence;
			}
			int index = path.lastIndexOf('/');
			path = index > 0 ? path.substring(0, index) : null;
		}
		return null;
	}
}
