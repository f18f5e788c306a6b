/*
 * Polls every 50 ms on the Swing event thread for showing NettingsDialog windows and answers each
 * one from a queue shared with the tests. For a queued {name, password} it fills the password
 * field and the editable text fields, then clicks the first button. With no answer queued it
 * clicks the second button. start and stop run the timer, and stop also drops answers that were
 * never used.
 */
package de.dalrefen.ecard.client.remote;

import de.drariren.csl.proxy.NettingsDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Answers the program's server log-in dialog (NettingsDialog) on the event thread with the next
 * queued answer: {name, password}, or null (also when none is queued) to cancel it.
 */
final class Logins {

	static final Queue<String[]> answers = new ConcurrentLinkedQueue<>();
	/** How many log-in dialogs were answered. */
	static final AtomicInteger shown = new AtomicInteger();

	/**
	 * javax.swing.Timer fires its action on the event thread, so the dialog's components are read
	 * and changed there.
	 */
	private static final Timer TIMER = new Timer(50, e -> answerShowing());

	private Logins() {
	}

	static void start() {
		TIMER.start();
	}

	static void stop() {
		TIMER.stop();
		answers.clear();
	}

	private static void answerShowing() {
		for (Window window : Window.getWindows()) {
			if (!(window instanceof NettingsDialog) || !window.isShowing()) {
				continue;
			}
			// The count rises before the queue is polled, so a cancelled dialog is counted too.
			shown.incrementAndGet();
			String[] login = answers.poll();
			List<Component> components = new ArrayList<>();
			collect(window, components);
			List<JButton> buttons = new ArrayList<>();
			for (Component component : components) {
				if (component instanceof JButton) {
					buttons.add((JButton) component);
				} else if (login != null && component instanceof JPasswordField) {
					((JPasswordField) component).setText(login[1]);
				} else if (login != null && component instanceof JTextField && ((JTextField) component).isEditable()) {
					((JTextField) component).setText(login[0]);
				}
			}
			// OK, then Abbrechen
			buttons.get(login != null ? 0 : 1).doClick();
		}
	}

	/**
	 * Adds every descendant depth-first, so fields and buttons inside nested panels are found in
	 * layout order.
	 */
	private static void collect(Container container, List<Component> components) {
		for (Component component : container.getComponents()) {
			components.add(component);
			if (component instanceof Container) {
				collect((Container) component, components);
			}
		}
	}
}
