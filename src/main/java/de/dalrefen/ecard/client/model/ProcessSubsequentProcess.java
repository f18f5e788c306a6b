package de.dalrefen.ecard.client.model;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.process.RootProcessName;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectFilesFormular;
import de.dalrefen.ecard.client.model.formular.steps.SelectSignedFilesFormular;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Another process of this program as subsequent process: its form gets the result files and it
 * is shown. RootProcessName stands for "no subsequent process".
 */
public class ProcessSubsequentProcess extends SubsequentProcess {

	private static final Logger LOG = LogManager.getLogger(ProcessSubsequentProcess.class);

	private final ProcessName processName;

	public ProcessSubsequentProcess(String uniqueId, ProcessName processName) {
		super(uniqueId, processName.getName());
		this.processName = processName;
	}

	public ProcessName getProcessName() {
		return processName;
	}

	/**
	 * Replaces the files in the form of the process with the given ones and shows the process once
	 * the running process has ended.
	 */
	@Override
	public boolean run(List<File> files) {
		if (RootProcessName.getInstance().equals(processName)) {
			return true;
		}
		ProcessFactory processFactory = Document.getInstance().getProcessFactory();
		ProcessI process = processFactory.getProcess(processName);
		if (process == null) {
			LOG.warn("unknown process {}", processName);
			return false;
		}
		ProcessFormular formular = processFactory.getProcessesFormular(process);
		if (formular instanceof SelectSignedFilesFormular) {
			SelectSignedFilesFormular filesFormular = (SelectSignedFilesFormular) formular;
			for (ProcessSignedFile file : new ArrayList<>(filesFormular.getSelectedFiles())) {
				filesFormular.removeSelectedFile(file);
			}
			for (File file : files) {
				filesFormular.addSelectedFile(new ProcessSignedFile(file));
			}
		} else if (formular instanceof SelectFilesFormular) {
			SelectFilesFormular filesFormular = (SelectFilesFormular) formular;
			for (ProcessFileSeen file : new ArrayList<>(filesFormular.getSelectedFiles())) {
				filesFormular.removeSelectedFile(file);
			}
			for (File file : files) {
				filesFormular.addSelectedFile(new ProcessFileSeen(file));
			}
		} else {
			LOG.warn("the form of {} takes no files", processName);
			return false;
		}
		// the running process is still processing while it hands its files on: the switch waits for its end
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			if (!FrameworkState.processing.equals(Document.getInstance().getCurrentFrameworkState())) {
				timer.stop();
				processFactory.getProcessChoose().showProcess(processName);
			}
		});
		timer.start();
		return true;
	}

	@Override
	public String toString() {
		if (RootProcessName.getInstance().equals(processName)) {
			return Messages.getString("subsequentprocess.none");
		}
		return processName.getDisplayName();
	}
}
