/*
 * Creates a ProcessFileTable and, for a non-null process name, gives the component the name plus
 * ".processfiletable".
 */
package de.dalrefen.ecard.client.gui.view.component.table.processfile;

import de.dalrefen.ecard.client.control.process.ProcessName;

/**
 * Builds the file table of a process.
 */
public final class ProcessFileTableFactory {

	private ProcessFileTableFactory() {
	}

	public static ProcessFileTableI createProcessFileTable(final ProcessName processName) {
		final ProcessFileTable table = new ProcessFileTable();
		if (processName != null) {
			table.setName(processName.getName() + ".processfiletable");
		}
		return table;
	}
}
