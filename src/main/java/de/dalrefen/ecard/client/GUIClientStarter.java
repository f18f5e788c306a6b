/*
 * Starts the program and shows a splash window while it gets ready. main first asks
 * RunningInstance.start and ends the program if it returns false. It then builds this frame on the
 * event thread, shows the splash, and sets up Config, the security provider, the process settings
 * and the locale on the main thread. Back on the event thread it disposes the frame and starts the
 * Signer window, then calls SignerService.startIfLicensed. The splash is static and created on its
 * first showing; hiding it keeps it for a later showing.
 */
package de.dalrefen.ecard.client;

import de.dalrefen.ecard.client.gui.Signer;
import de.dalrefen.ecard.client.gui.GUIUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.webservice.RunningInstance;
import de.dalrefen.ecard.client.webservice.SignerService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Start of the program and base of its main window. It owns the splash window shown while the
 * program starts; the splash is shared by every frame of this type.
 */
public class GUIClientStarter extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(GUIClientStarter.class);

	/**
	 * Null until the splash is first shown; it is only read and written inside the toggle, which
	 * always runs on the event thread.
	 */
	private static JWindow splashWindow;

	/**
	 * Shows or hides the splash window. Must be safe to call from any thread.
	 */
	public void setSplashScreenVisible(final boolean visible) {
		// Creating a JWindow without a display throws HeadlessException, so nothing is done at all
		// in that case.
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		final Runnable toggle = () -> {
			if (visible) {
				if (splashWindow == null) {
					splashWindow = createSplashWindow();
				}
				splashWindow.setLocationRelativeTo(null);
				splashWindow.setVisible(true);
				splashWindow.toFront();
			} else if (splashWindow != null) {
				splashWindow.setVisible(false);
			}
		};
		// invokeAndWait throws an Error when called from the event thread itself, so the toggle is
		// run directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			toggle.run();
		} else {
			try {
				// Blocks until the splash has been shown or hidden, so the caller goes on only
				// once the change is made.
				SwingUtilities.invokeAndWait(toggle);
			} catch (InvocationTargetException e) {
				// A failure inside the toggle is logged and not passed on, so start-up continues
				// without a splash.
				LOG.error(e, e);
			} catch (InterruptedException e) {
				// Sets the interrupt flag again for the caller; the toggle may not have run.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * pack sizes the window to its content, which setLocationRelativeTo(null) needs to centre it
	 * on the screen.
	 */
	private static JWindow createSplashWindow() {
		final JWindow window = new JWindow();
		final JPanel panel = new JPanel(new BorderLayout(0, 15));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(30, 40, 25, 40)));
		final JLabel name = new JLabel(Messages.getString("application.name"), SwingConstants.CENTER);
		name.setFont(name.getFont().deriveFont(Font.BOLD, 22f));
		panel.add(name, BorderLayout.NORTH);
		panel.add(new JLabel(Messages.getString("splash.message") + " " + Config.getComponentVersion(),
				SwingConstants.CENTER), BorderLayout.CENTER);
		final JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		panel.add(progress, BorderLayout.SOUTH);
		window.setContentPane(panel);
		window.pack();
		return window;
	}

	/**
	 * Starts the program: Document, config and security providers while the splash is shown,
	 * then the main window.
	 */
	public static void main(final String[] args) throws Exception {
		LOG.info("start");
		if (!RunningInstance.start(args)) {
			System.exit(0);
		}
		final Document document = Document.getInstance();
		// A one-element array lets the lambda hand the frame out, since a local variable captured
		// by a lambda must be effectively final.
		final GUIClientStarter[] starter = new GUIClientStarter[1];
		SwingUtilities.invokeAndWait(() -> starter[0] = new GUIClientStarter());
		starter[0].setSplashScreenVisible(true);

		// Runs on the main thread while the splash stays on screen; the frame is passed so Config
		// has a parent component.
		Config.init(starter[0], false);
		Config.getSecurityProvider();
		// The process factory gets the stored process settings before the main window and its
		// processes are created.
		document.getProcessFactory().setProperties(Config.getInstance().getProcessProperties());
		LocaleChanger.getInstance().setLocale(Config.getInstance().getLocale(), false);

		// The Swing theme is set before the Signer is built, so its components are created with
		// it.
		SwingUtilities.invokeAndWait(() -> {
			starter[0].dispose();
			GUIUtils.setSignerThemeInUIManager();
			new Signer(false, null).start(true);
		});
		// Called only once the main window has been started on the event thread.
		SignerService.startIfLicensed();
	}
}
