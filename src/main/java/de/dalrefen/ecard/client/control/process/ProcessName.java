package de.dalrefen.ecard.client.control.process;

import de.dalrefen.ecard.client.Messages;

/**
 * Name and position of a process (sign 0, verify 1, encrypt 2, decrypt 3). Two names are equal
 * when name and index are.
 */
public class ProcessName {

	private final String name;

	private final int processIndex;

	public ProcessName(String name, int processIndex) {
		this.name = name;
		this.processIndex = processIndex;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the text of "process.&lt;name&gt;.displayname"
	 */
	public String getDisplayName() {
		return Messages.getString("process." + name + ".displayname");
	}

	public int getProcessIndex() {
		return processIndex;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProcessName)) {
			return false;
		}
		ProcessName other = (ProcessName) obj;
		return processIndex == other.processIndex && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + processIndex;
	}

	@Override
	public String toString() {
		return name;
	}
}
