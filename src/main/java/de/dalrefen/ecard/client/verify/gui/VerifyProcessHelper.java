package de.dalrefen.ecard.client.verify.gui;

import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyProcess;
import de.dalrefen.ecard.client.verify.model.formular.process.VerifyProcessFormular;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Fills the form of the verify process with the files of a request (command line or web
 * service) and pairs detached signatures with their content files.
 */
public final class VerifyProcessHelper {

	private static final Logger LOG = LogManager.getLogger(VerifyProcessHelper.class);

	private VerifyProcessHelper() {
	}

	/**
	 * @return true if the licence lets the verify process run; a request is refused otherwise
	 */
	public static boolean isLicensed() {
		return Document.getInstance().getProductFunctions().getLicence("process/" + VerifyProcess.PROCESS_NAME.getName())
				.useInProcess();
	}

	/**
	 * Puts the given files into the form of the verify process.
	 *
	 * @param inputFile paths of the files to verify (directories are ignored)
	 * @param targetFolderType where the protocols go; null or useDefault keeps the form's choice
	 * @param outputFolder folder of the protocols; null or "" keeps the form's folder
	 * @param replaceFiles true to replace the files already in the form, false to add to them
	 * @return the filled form, or null if there is no verify process, its licence does not let it
	 *         run, or its form is of another type
	 */
	public static ProcessFormular fillVerifyFormular(String[] inputFile, TargetFolderType targetFolderType,
			String outputFolder, boolean replaceFiles) {
		Document document = Document.getInstance();
		ProcessI process = document.getProcessFactory().getProcess(VerifyProcess.PROCESS_NAME);
		if (process == null) {
			LOG.warn("no verify process");
			return null;
		}
		if (!isLicensed()) {
			LOG.info("the licence does not let the verify process run: request refused");
			return null;
		}
		ProcessFormular processesFormular = document.getProcessFactory().getProcessesFormular(process);
		if (!(processesFormular instanceof VerifyProcessFormular)) {
			LOG.warn("no verify form: {}", processesFormular);
			return null;
		}
		VerifyProcessFormular verifyFormular = (VerifyProcessFormular) processesFormular;

		List<File> files = new ArrayList<>();
		if (inputFile != null) {
			for (String name : inputFile) {
				if (Utils.notEmpty(name) && !new File(name).isDirectory()) {
					files.add(new File(name));
				}
			}
		}
		if (replaceFiles) {
			verifyFormular.removeAllFiles();
		}
		for (ProcessSignedFile processFile : createProcessSignedFiles(files)) {
			verifyFormular.addSelectedFile(processFile);
			LOG.info("add source file {} (detached content {})", processFile.getFile(), processFile.getDetachedFile());
		}
		if (targetFolderType != null && targetFolderType != TargetFolderType.useDefault) {
			verifyFormular.setTargetFolderType(targetFolderType);
		}
		if (Utils.notEmpty(outputFolder)) {
			verifyFormular.setTargetFolder(outputFolder);
		}
		return processesFormular;
	}

	/**
	 * Makes the entries for the files to verify. A detached CMS signature ("a.pdf.p7s") whose
	 * content file ("a.pdf") lies beside it gets that file as detached file; a content file given
	 * together with its signature is then checked with it and gets no entry of its own.
	 */
	public static List<ProcessSignedFile> createProcessSignedFiles(List<File> files) {
		List<ProcessSignedFile> result = new ArrayList<>();
		List<File> contents = new ArrayList<>();
		for (File file : files) {
			ProcessSignedFile processSignedFile = new ProcessSignedFile(file);
			File content = getDetachedContent(file);
			if (content != null) {
				processSignedFile.setDetachedFile(content);
				contents.add(content);
			}
			result.add(processSignedFile);
		}
		result.removeIf(entry -> entry.getDetachedFile() == null
				&& contents.contains(entry.getFile().getAbsoluteFile()));
		return result;
	}

	/**
	 * @return the content file of a detached CMS signature, or null if the file is no detached
	 *         signature or its content file is missing
	 */
	private static File getDetachedContent(File signature) {
		String name = signature.getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || !Utils.isCMSFile(name)) {
			return null;
		}
		File content = new File(signature.getAbsoluteFile().getParentFile(), name.substring(0, dot));
		if (!content.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(signature)) {
			return new CMSSignedData(in).getSignedContent() == null ? content : null;
		} catch (IOException | CMSException | RuntimeException e) {
			LOG.debug("{} is no CMS signature: {}", signature, e.getMessage());
			return null;
		}
	}
}
