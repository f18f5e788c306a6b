package de.dalrefen.ecard.client.gui.view.component.table.processfile;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.impl.Process;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

/**
 * Builds the listeners of a process file table: show or open a file by click or key, pop-up menu
 * of the process.
 */
public final class ProcessFileTableListenerFactory {

	private ProcessFileTableListenerFactory() {
	}

	public static MouseListener createProcessFileTableMouseListener(final ProcessI process) {
		return new ViewProcessFileTableListener((Process) process);
	}

	public static KeyListener createProcessFileTableKeyListener(final ProcessI process) {
		return new ViewProcessFileTableListener((Process) process);
	}
}
