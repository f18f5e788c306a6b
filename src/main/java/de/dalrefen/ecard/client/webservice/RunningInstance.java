package de.dalrefen.ecard.client.webservice;

import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyProcess;
import de.dalrefen.ecard.client.verify.gui.VerifyProcessHelper;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One running instance per user: the first launch holds a lock file in the config folder; a later
 * launch writes its arguments into the Preferences node the running instance polls
 * (de/drariren/boreum/dynamic_message, or boreum_ie in integrated mode) once the running instance
 * has taken the message before, and ends.
 */
public final class RunningInstance {

	private static final Logger LOG = LogManager.getLogger(RunningInstance.class);

	private static final String STOP = "-stop";

	/** the node of a message; the running instance removes it when it takes the message */
	private static final String MESSAGE = "dynamic_message";

	private static final String VERIFY = "-" + VerifyProcess.PROCESS_NAME.getName();

	/** kept open for the life of the program: closing it frees the lock */
	private static FileChannel lockChannel;

	private RunningInstance() {
	}

	/**
	 * @param args the arguments of this launch
	 * @return true if this launch is to start the program; false if the arguments went to the
	 *         running instance, or there is nothing to stop
	 */
	public static boolean start(String[] args) {
		// the running instance reads messages written by other processes at this interval (s)
		if (System.getProperty("java.util.prefs.syncInterval") == null) {
			System.setProperty("java.util.prefs.syncInterval", "2");
		}
		String nodeName = getNodeName();
		File lockFile = new File(System.getProperty("BoreumConfigFolder", System.getProperty("user.home")), nodeName + ".lock");
		// byte 0 is held by the running instance; byte 1 while a launch looks for it and writes its
		// message, so that launches at the same moment take turns
		try {
			lockChannel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			try (FileLock turn = lockChannel.lock(1, 1, false)) {
				while (lockChannel.tryLock(0, 1, false) == null) {
					// a message is written only once the running instance has taken the one before
					if (!getNode(nodeName).nodeExists(MESSAGE)) {
						LOG.info("instance running: arguments handed over {}", Arrays.asList(args));
						send(nodeName, args);
						return false;
					}
					Thread.sleep(500);
				}
				return startInstance(nodeName, args);
			}
		} catch (IOException e) {
			LOG.warn("lock file {} not usable: starting without single instance check", lockFile, e);
		} catch (BackingStoreException e) {
			LOG.error(e, e);
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return startInstance(nodeName, args);
	}

	private static boolean startInstance(String nodeName, String[] args) {
		if (Arrays.asList(args).contains(STOP)) {
			LOG.info("no instance running: nothing to stop");
			return false;
		}
		// messages left for an instance that ended before reading them are dropped; the
		// arguments of this launch are read by this instance once it is ready
		try {
			getNode(nodeName).node(MESSAGE).removeNode();
		} catch (BackingStoreException e) {
			LOG.error(e, e);
		}
		send(nodeName, args);
		return true;
	}

	private static String getNodeName() {
		if (Document.getInstance().getProductFunctions().enableGeneralIntegratedWS().isEditable()) {
			return "boreum_ie";
		}
		return "boreum";
	}

	private static Preferences getNode(String nodeName) {
		return Preferences.userRoot().node("de").node("drariren").node(nodeName);
	}

	/**
	 * Writes one value per argument; the keys sort in argument order. A verify request the licence
	 * does not let run is refused here, before the running instance asks anything: only a "-stop"
	 * is handed on.
	 */
	private static void send(String nodeName, String[] args) {
		if (Arrays.asList(args).contains(VERIFY) && !VerifyProcessHelper.isLicensed()) {
			LOG.info("the licence does not let the verify process run: request refused");
			args = Arrays.asList(args).contains(STOP) ? new String[] {STOP} : new String[0];
		}
		if (args.length == 0) {
			return;
		}
		Preferences node = getNode(nodeName).node(MESSAGE);
		for (int i = 0; i < args.length; i++) {
			// a file is passed with its full path: the running instance has another working folder
			String value = args[i].startsWith("-") ? args[i] : new File(args[i]).getAbsolutePath();
			node.put(String.format("%05d", i), value);
		}
		try {
			node.flush();
		} catch (BackingStoreException e) {
			LOG.error(e, e);
		}
	}
}
