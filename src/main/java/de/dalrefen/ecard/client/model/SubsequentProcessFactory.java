/*
 * Loads the configured subsequent processes into a list and saves a list back, each entry stored
 * below "subsequentprocess/_<n>/" with the keys type, uid, process and index. Loading collects the
 * entry numbers in ascending order, builds one SubsequentProcess per usable entry by its type,
 * drops repeated uids, puts a "none" entry in front if none was read, and adds defaults when no
 * entry was usable. The static flag createdNONEProcess is set by each load and read by
 * createdNONEProcess(); both methods hold the class lock. Saving numbers entries from 0 in list
 * order, so a later load reads them in that order.
 */
package de.dalrefen.ecard.client.model;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.process.RootProcessName;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes the subsequent processes of the configuration, below
 * "subsequentprocess/_&lt;n&gt;/" with the keys type (process, jdic or program), uid, process and
 * index.
 */
public final class SubsequentProcessFactory {

	private static final Logger LOG = LogManager.getLogger(SubsequentProcessFactory.class);

	private static final String NODE = "subsequentprocess";

	private static final String NONE_UID = "NONE";

	private static final String JDIC_UID = "JDIC";

	private static final String TYPE_PROCESS = "process";

	private static final String TYPE_JDIC = "jdic";

	private static final String TYPE_PROGRAM = "program";

	/**
	 * Shared by all callers; true only when the most recent load had to insert the "none" entry
	 * itself.
	 */
	private static boolean createdNONEProcess = false;

	private SubsequentProcessFactory() {
	}

	/**
	 * Reads the subsequent processes. Without any entry, the defaults are made: none, every
	 * process of the program the licence lets run, and opening the files. The "none" entry is
	 * added if it is missing (see createdNONEProcess).
	 */
	public static synchronized List<SubsequentProcess> loadSubsequentProcess(XMLProperties props) {
		// Reset first so the flag describes this load alone.
		createdNONEProcess = false;
		List<SubsequentProcess> list = new ArrayList<>();
		// Without properties an empty set is read, which leads to the defaults below.
		XMLProperties node = props != null ? props.getPropertiesForNode(NODE) : new XMLProperties();
		// Sorted and unique, so entries are read by number rather than by key order: "_10" comes
		// after "_2".
		TreeSet<Integer> entries = new TreeSet<>();
		for (String key : node.stringPropertyNames()) {
			int slash = key.indexOf('/');
			// A slash after index 1 needs at least one character between "_" and "/": "_3/uid"
			// gives entry 3, "_/uid" is skipped, and "_x/uid" fails parsing and is only logged.
			if (key.startsWith("_") && slash > 1) {
				try {
					entries.add(Integer.parseInt(key.substring(1, slash)));
				} catch (NumberFormatException e) {
					LOG.debug("ignored key {}", key);
				}
			}
		}
		for (Integer entry : entries) {
			String prefix = "_" + entry + "/";
			SubsequentProcess subsequentProcess = create(node.getProperty(prefix + "type"), node.getProperty(prefix + "uid"),
					node.getProperty(prefix + "process"), node.getProperty(prefix + "index"));
			// Equality is by uid, so a later entry with an uid already read is dropped; unusable
			// entries come back as null.
			if (subsequentProcess != null && !list.contains(subsequentProcess)) {
				list.add(subsequentProcess);
			}
		}
		// Taken before "none" is added, so the defaults are filled in only when the configuration
		// gave no usable entry.
		boolean empty = list.isEmpty();
		boolean hasNone = false;
		for (SubsequentProcess subsequentProcess : list) {
			hasNone |= NONE_UID.equals(subsequentProcess.getUniqueId());
		}
		if (!hasNone) {
			// Inserted at position 0, so a "none" created here is always first.
			list.add(0, new ProcessSubsequentProcess(NONE_UID, RootProcessName.getInstance()));
			createdNONEProcess = true;
		}
		if (empty) {
			// Defaults: one entry for each registered process whose licence allows use in a
			// process, then the entry that opens the files.
			for (ProcessI process : Document.getInstance().getProcessFactory().getProcesses()) {
				if (Document.getInstance().getProductFunctions().getLicence("process/" + process.getProcessName().getName())
						.useInProcess()) {
					list.add(createProcessSubsequentProcess(process.getProcessName()));
				}
			}
			list.add(createJDICSubsequentProcess());
		}
		return list;
	}

	/**
	 * @return the entry that hands the files to the process (the same uid each time)
	 */
	public static ProcessSubsequentProcess createProcessSubsequentProcess(ProcessName processName) {
		// The uid is "process_<name>", so repeated calls give equal entries and a load keeps only
		// one of them.
		return new ProcessSubsequentProcess(TYPE_PROCESS + "_" + processName.getName(), processName);
	}

	/**
	 * @return the entry that opens the files on the desktop
	 */
	public static JDICSubsequentProcess createJDICSubsequentProcess() {
		return new JDICSubsequentProcess(JDIC_UID);
	}

	/**
	 * Writes the list into the properties, replacing the entries there.
	 */
	public static void saveSubsequentProcess(List<SubsequentProcess> list, XMLProperties props) {
		// The clear comes before the null check, so a null list leaves the node empty.
		props.extractPropertiesForNode(NODE).clear();
		if (list == null) {
			return;
		}
		int entry = 0;
		for (SubsequentProcess subsequentProcess : list) {
			// For example, the third entry is written as "subsequentprocess/_2/".
			String prefix = NODE + "/_" + entry++ + "/";
			props.setProperty(prefix + "uid", subsequentProcess.getUniqueId());
			// Anything that is neither of the two subclass types is saved as an external program
			// with its path.
			if (subsequentProcess instanceof ProcessSubsequentProcess) {
				ProcessName processName = ((ProcessSubsequentProcess) subsequentProcess).getProcessName();
				props.setProperty(prefix + "type", TYPE_PROCESS);
				props.setProperty(prefix + "process", processName.getName());
				// The index lets a load rebuild a process name that is not registered.
				props.setProperty(prefix + "index", Integer.toString(processName.getProcessIndex()));
			} else if (subsequentProcess instanceof JDICSubsequentProcess) {
				props.setProperty(prefix + "type", TYPE_JDIC);
			} else {
				props.setProperty(prefix + "type", TYPE_PROGRAM);
				props.setProperty(prefix + "process", subsequentProcess.getProcess());
			}
		}
	}

	/**
	 * @return true if the last load had to add the "none" entry
	 */
	public static synchronized boolean createdNONEProcess() {
		return createdNONEProcess;
	}

	public static String getNONEProcessUID() {
		return NONE_UID;
	}

	/**
	 * Returns null without an uid, for an unknown type, for a program without a path, and for a
	 * process that is neither the root nor registered and has no readable index.
	 */
	private static SubsequentProcess create(String type, String uid, String process, String index) {
		if (uid == null || uid.isEmpty()) {
			return null;
		}
		if (TYPE_JDIC.equals(type)) {
			return new JDICSubsequentProcess(uid);
		}
		if (TYPE_PROGRAM.equals(type) && process != null && !process.isEmpty()) {
			return new SubsequentProcess(uid, process);
		}
		if (TYPE_PROCESS.equals(type) && process != null) {
			if (RootProcessName.getInstance().getName().equals(process)) {
				return new ProcessSubsequentProcess(uid, RootProcessName.getInstance());
			}
			for (ProcessI registered : Document.getInstance().getProcessFactory().getProcesses()) {
				if (registered.getProcessName().getName().equals(process)) {
					return new ProcessSubsequentProcess(uid, registered.getProcessName());
				}
			}
			try {
				// A missing index also throws NumberFormatException, so it ends in null as well.
				return new ProcessSubsequentProcess(uid, new ProcessName(process, Integer.parseInt(index)));
			} catch (NumberFormatException e) {
				LOG.debug("process {} without index", process);
			}
		}
		return null;
	}
}
