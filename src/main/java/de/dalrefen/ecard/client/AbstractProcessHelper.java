package de.dalrefen.ecard.client;

import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.SignerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the helpers that fill the form of a process from a request (command line or web
 * service): turns the given paths into the process files of the form.
 */
public abstract class AbstractProcessHelper {

	private static final Logger LOG = LogManager.getLogger(AbstractProcessHelper.class);

	/**
	 * Adds a process file for each given path to the list. A folder adds the files in it (and in
	 * its sub-folders if wanted); an http(s) address is fetched into the temporary folder first.
	 *
	 * @param inputFiles paths or http(s) addresses; null entries are passed over
	 * @param processFiles list the process files are added to
	 * @param includeSubFolders also add the files of the sub-folders of a given folder
	 * @throws SignerException if a path does not exist or an address cannot be fetched; the files
	 *         added before stay in the list
	 */
	protected void getInputfiles(String[] inputFiles, List<? super ProcessSignedFile> processFiles,
			boolean includeSubFolders) throws SignerException {
		if (inputFiles == null) {
			return;
		}
		for (String inputFile : inputFiles) {
			if (inputFile == null || inputFile.trim().isEmpty()) {
				continue;
			}
			File file;
			if (inputFile.startsWith("http://") || inputFile.startsWith("https://")) {
				file = fetchRemoteFile(inputFile);
			} else {
				file = new File(inputFile).getAbsoluteFile();
			}
			if (!file.exists()) {
				throw new SignerException(ErrorCode.FILE_NOT_FOUND, file.getAbsolutePath());
			}
			addFile(file, processFiles, includeSubFolders, true);
		}
	}

	private void addFile(File file, List<? super ProcessSignedFile> processFiles, boolean includeSubFolders,
			boolean given) {
		if (file.isDirectory()) {
			if (!given && !includeSubFolders) {
				return;
			}
			File[] children = file.listFiles();
			if (children != null) {
				Arrays.sort(children);
				for (File child : children) {
					addFile(child, processFiles, includeSubFolders, false);
				}
			}
		} else if (file.isFile()) {
			LOG.debug("input file {}", file);
			processFiles.add(createProcessSignedFile(file));
		}
	}

	private static File fetchRemoteFile(String address) throws SignerException {
		try {
			URL url = new URL(address);
			String name = new File(url.getPath()).getName();
			if (name.isEmpty()) {
				name = "download";
			}
			File folder = Files.createTempDirectory(Step.getTempFolder().toPath(), "request").toFile();
			folder.deleteOnExit();
			File target = new File(folder, name);
			try (InputStream in = url.openStream()) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			target.deleteOnExit();
			LOG.info("{} fetched to {}", address, target);
			return target;
		} catch (IOException e) {
			throw new SignerException(ErrorCode.CONNECTION_ERROR, e);
		}
	}

	/**
	 * @return the process file for a path of the request; subclasses add what their process needs
	 */
	protected ProcessSignedFile createProcessSignedFile(File file) {
		return new ProcessSignedFile(file);
	}
}
