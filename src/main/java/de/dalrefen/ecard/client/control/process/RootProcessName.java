package de.dalrefen.ecard.client.control.process;

/**
 * The home view, where no process is chosen. As a subsequent process it means "none".
 */
public final class RootProcessName extends ProcessName {

	private static final RootProcessName INSTANCE = new RootProcessName();

	private RootProcessName() {
		super("home", -1);
	}

	public static RootProcessName getInstance() {
		return INSTANCE;
	}
}
