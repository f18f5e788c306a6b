package de.dalrefen.ecard.client.control.process;

import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * A process: its steps, one after another, working on one form.
 */
public interface ProcessI {

	ProcessName getProcessName();

	List<Step> getSteps();

	/**
	 * @return the form the process works on at the moment, or null before the first start
	 */
	ProcessFormular getProcessFormular();

	/**
	 * Hands the form to the process and its steps.
	 *
	 * @return false if the form does not fit the process
	 */
	boolean startProcess(ProcessFormular processFormular);

	void stopProcess();

	/**
	 * Called by the working step when its run has ended.
	 *
	 * @param finished true if the run went through, false if it stopped before the work began
	 */
	void isFinished(boolean finished);

	ProcessFormular createNewFormular();

	/**
	 * @return a new form, filled from the given form where it is one of this process
	 */
	ProcessFormular createNewFormular(ProcessFormular processFormular);

	ProcessConfigI getConfig();

	/**
	 * @return the settings of the process and its steps, keys relative to the process
	 */
	XMLProperties getProperties();

	void setProperties(XMLProperties properties);

	String getSubsequentProcessUID();

	void setSubsequentProcessUID(String uid);

	HashMap<String, LicenceTyp> getDefaultLicenceTypes();

	void addProcessRessourceBundle();

	boolean canOpenProcessFile();

	boolean canOpenResultFile();

	boolean canRunProcess();

	boolean canShowPopUpMenu();

	/**
	 * @return the context menu for a file of the process, or null for none
	 */
	JPopupMenu getPopUpMenu(JTable table, File file);
}
