package de.dalrefen.ecard.client.model;

/**
 * State of the framework as reported to a caller.
 */
public class FrameworkStatus {

	/**
	 * Life cycle of the framework: started, ready (online), a process shown (working), a process
	 * running (processing), and its end (finished or cancelled).
	 */
	public enum FrameworkState {
		none,
		initializing,
		starting,
		online,
		working,
		processing,
		cancelled,
		finished
	}

	private final FrameworkState state;

	public FrameworkStatus(FrameworkState state) {
		this.state = state;
	}

	public FrameworkState getState() {
		return state;
	}

	@Override
	public String toString() {
		return String.valueOf(state);
	}
}
