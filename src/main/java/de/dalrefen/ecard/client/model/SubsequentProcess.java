package de.dalrefen.ecard.client.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What runs after a process with its result files. This base class is an external program
 * (getProcess() is its path) that gets the files as arguments; the subclasses are another process
 * of this program and opening the files with the desktop.
 */
public class SubsequentProcess {

	private static final Logger LOG = LogManager.getLogger(SubsequentProcess.class);

	private final String uniqueId;

	private final String process;

	/**
	 * An external program with a new unique id.
	 */
	public SubsequentProcess(String process) {
		this(UUID.randomUUID().toString(), process);
	}

	public SubsequentProcess(String uniqueId, String process) {
		this.uniqueId = uniqueId;
		this.process = process;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * @return the path of the program (for the subclasses: what they run)
	 */
	public String getProcess() {
		return process;
	}

	/**
	 * Starts the program with the files as arguments; it is not waited for.
	 *
	 * @return false if the program could not be started
	 */
	public boolean run(List<File> files) {
		List<String> command = new ArrayList<>();
		command.add(process);
		for (File file : files) {
			command.add(file.getAbsolutePath());
		}
		try {
			new ProcessBuilder(command).inheritIO().start();
			return true;
		} catch (IOException e) {
			LOG.error("could not start {}", process, e);
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SubsequentProcess && uniqueId.equals(((SubsequentProcess) obj).uniqueId);
	}

	@Override
	public int hashCode() {
		return uniqueId.hashCode();
	}

	@Override
	public String toString() {
		return process != null ? new File(process).getName() : uniqueId;
	}
}
