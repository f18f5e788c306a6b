/*
 * Creates a new result table for a process and names it after the process, so a process named sign
 * gives "sign.workingresulttable"; with a null process or process name the table stays unnamed.
 */
package de.dalrefen.ecard.client.gui.view.component.table.workingresult;

import de.dalrefen.ecard.client.control.process.ProcessI;

/**
 * Builds the result table of a working step.
 */
public final class WorkingResultTableFactory {

	private WorkingResultTableFactory() {
	}

	public static WorkingResultTableI createWorkingResultTable(final ProcessI process) {
		final WorkingResultTable table = new WorkingResultTable();
		if (process != null && process.getProcessName() != null) {
			table.setName(process.getProcessName().getName() + ".workingresulttable");
		}
		return table;
	}
}
