/*
 * Frameless window with a text and an indeterminate progress bar, owned by the parent's window.
 * showWindow and closeWindow may be called from any thread: on the event thread they run at once,
 * otherwise they are queued there.
 */
package de.dalrefen.ecard.client.gui.dialog;

import de.dalrefen.ecard.client.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Small window without frame that shows the text under the given key while a longer task runs.
 * It does not block: the caller shows it, works and closes it.
 */
public class WaitWindow extends JWindow {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(WaitWindow.class);

	/**
	 * Kept for centring in showWindow; it may be null, in which case the window is centred on the
	 * screen.
	 */
	private final Component parent;

	public WaitWindow(final Component parent, final String key) {
		super(ownerOf(parent));
		this.parent = parent;
		final JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createEmptyBorder(15, 20, 15, 20)));
		panel.add(new JLabel(Messages.getString(key)), BorderLayout.CENTER);
		final JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		panel.add(progress, BorderLayout.SOUTH);
		setContentPane(panel);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		pack();
	}

	/**
	 * The parent itself if it is a window, else its window ancestor, else null for an unowned
	 * window.
	 */
	private static Window ownerOf(final Component parent) {
		if (parent instanceof Window) {
			return (Window) parent;
		}
		return parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
	}

	/** Shows the window centred on its parent. */
	public void showWindow() {
		LOG.trace("");
		// The content is painted at once rather than through the repaint queue, so the text shows
		// even if the event thread is busy right after.
		final Runnable show = () -> {
			setLocationRelativeTo(parent);
			setVisible(true);
			toFront();
			((JPanel) getContentPane()).paintImmediately(getContentPane().getBounds());
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}

	/** Hides and releases the window. */
	public void closeWindow() {
		LOG.trace("");
		final Runnable close = () -> {
			setVisible(false);
			// dispose releases the window's native resources after hiding it.
			dispose();
		};
		if (SwingUtilities.isEventDispatchThread()) {
			close.run();
		} else {
			SwingUtilities.invokeLater(close);
		}
	}
}
