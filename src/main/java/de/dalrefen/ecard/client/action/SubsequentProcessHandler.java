package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.model.SubsequentProcess;

import java.util.List;

/**
 * Owner of the subsequent processes a ManageSubsequentProcessDialog works on: it keeps the list
 * (in the Config), saves it after a change and tells the Config listeners.
 */
public interface SubsequentProcessHandler {

	/**
	 * @return the subsequent processes in their display order
	 */
	List<SubsequentProcess> getSubsequentProcessList();

	/**
	 * Adds the process to the list and saves it.
	 *
	 * @return true if the list changed
	 */
	boolean addSubsequentProcess(SubsequentProcess process);

	/**
	 * Removes the process from the list and saves it.
	 *
	 * @return true if the list changed
	 */
	boolean removeSubsequentProcess(SubsequentProcess process);
}
