/*
 * Subsequent process with process text "open" that passes each result file to Utils.openFile and
 * answers whether every file opened.
 */
package de.dalrefen.ecard.client.model;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens the result files with the programs the desktop has for their types.
 */
public class JDICSubsequentProcess extends SubsequentProcess {

	private static final Logger LOG = LogManager.getLogger(JDICSubsequentProcess.class);

	public static final String PROCESS = "open";

	public JDICSubsequentProcess(String uniqueId) {
		super(uniqueId, PROCESS);
	}

	@Override
	public boolean run(List<File> files) {
		// A failure is logged and the loop goes on, so one file cannot stop the rest; an empty
		// list answers true.
		boolean allOpened = true;
		for (File file : files) {
			try {
				Utils.openFile(file);
			} catch (IOException | RuntimeException e) {
				LOG.error("could not open {}", file, e);
				allOpened = false;
			}
		}
		return allOpened;
	}

	@Override
	public String toString() {
		// The label comes from Messages and is what the table renderer shows in column 0.
		return Messages.getString("subsequentprocess.open");
	}
}
