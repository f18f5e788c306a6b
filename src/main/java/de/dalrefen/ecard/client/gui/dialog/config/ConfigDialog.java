/*
 * The constructor builds the pages, registers the reload listener and restores the dialog size.
 * Every way of closing (OK, Cancel, Escape, the window's close box) ends in close(), which
 * unregisters that listener and puts the current size into the Config. Each tab is added together
 * with one help id, so a tab's index is also its index in helpIds, and the help button follows the
 * selected tab. OK writes every page into the process settings, copies the process factory's
 * properties into the Config, stores it and then fires the change event.
 */
package de.dalrefen.ecard.client.gui.dialog.config;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.HelpAction;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.impl.Process;
import de.dalrefen.ecard.client.gui.dialog.config.components.ResetConfigPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.ConfigListener;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings dialog: one page per ProcessConfigComponent of every process the licence shows, and a
 * reset page per process. OK saves the pages and the Config, Cancel drops the changes. The size
 * of the dialog is kept in the Config.
 */
public class ConfigDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(ConfigDialog.class);

	/**
	 * Pages in tab order; only these are loaded by the reload listener and saved on OK. Reset tabs
	 * are not in this list.
	 */
	private final transient List<ProcessConfigComponent> pages = new ArrayList<>();

	/**
	 * One entry per tab, in tab order, and null for a reset tab; updateHelpId reads it by the
	 * selected tab index.
	 */
	private final transient List<String> helpIds = new ArrayList<>();

	private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);

	private final HelpAction helpAction;

	/** shows the settings again when they change while the dialog is open (a reset page) */
	private final transient ConfigListener reload = () -> pages.forEach(ProcessConfigComponent::load);

	public ConfigDialog(final Window owner) {
		super(owner, Messages.getString("config.dialog.title"), ModalityType.APPLICATION_MODAL);
		// The close box does nothing by itself, so that closing goes through cancel() and close()
		// and the size is kept.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		helpAction = Document.getInstance().getActionFactory().createContextSensitiveHelpAction("config.dialog");
		addPages();
		Config.getInstance().addListener(reload);
		tabs.addChangeListener(e -> updateHelpId());
		// The change listener only fires on a later selection change, so the help id for the first
		// selected tab is set here.
		updateHelpId();

		final JPanel content = new JPanel(new BorderLayout());
		content.add(tabs, BorderLayout.CENTER);
		content.add(createButtonPanel(), BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke("ESCAPE"),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				cancel();
			}
		});

		// pack() first gives the preferred size as the fallback. A stored size is used only when
		// both sides exceed 100; otherwise each side is at least 760 by 520, so a packed 600 by
		// 700 becomes 760 by 700.
		pack();
		final Dimension size = Config.getInstance().getConfigDialogSize();
		if (size != null && size.width > 100 && size.height > 100) {
			setSize(size);
		} else {
			setSize(new Dimension(Math.max(getWidth(), 760), Math.max(getHeight(), 520)));
		}
		setLocationRelativeTo(owner);
	}

	private void addPages() {
		final List<ProcessI> processes = new ArrayList<>(Document.getInstance().getProcessFactory().getProcesses());
		// Tabs follow the processes' index, not the order the factory returns them in.
		processes.sort(Comparator.comparingInt(p -> p.getProcessName().getProcessIndex()));
		for (final ProcessI process : processes) {
			final LicenceTyp processLicence = Document.getInstance().getProductFunctions()
					.getLicence("process/" + process.getProcessName().getName());
			// A process is skipped when its licence exists and is hidden, or when it is not a
			// Process, which has the pages; a null licence puts no limit on it.
			if (processLicence != null && !processLicence.isVisible() || !(process instanceof Process)) {
				continue;
			}
			final Process processImpl = (Process) process;
			final String processTitle = process.getProcessName().getDisplayName();
			final List<ProcessConfigComponent> components = processImpl.getConfigComponents();
			if (components != null) {
				for (final ProcessConfigComponent component : components) {
					final LicenceTyp pageLicence = component.getLicenceTyp();
					if (pageLicence != null && !pageLicence.isVisible()) {
						continue;
					}
					// Fills the page before its view is added, so the tab opens with the current
					// settings.
					component.load();
					final JComponent view = component.getView();
					// A read-only process licence wins over the page's own licence; only one look
					// is applied.
					if (processLicence != null && !processLicence.isEditable()) {
						JComponentUtils.setLookByLicence(view, processLicence);
					} else if (pageLicence != null && !pageLicence.isEditable()) {
						JComponentUtils.setLookByLicence(view, pageLicence);
					}
					pages.add(component);
					helpIds.add(component.getHelpContext());
					tabs.addTab(processTitle + ": " + component.getTitle(), component.getIcon(), wrap(view));
				}
			}
			final ResetConfigPanel resetPanel = processImpl.getResetConfigPanel();
			if (resetPanel != null) {
				if (processLicence != null && !processLicence.isEditable()) {
					JComponentUtils.setLookByLicence(resetPanel, processLicence);
				}
				// The reset tab has no help id, so the help action gets null while it is selected.
				helpIds.add(null);
				tabs.addTab(processTitle + ": " + resetPanel.getTitle(), wrap(resetPanel));
			}
		}
	}

	private static JComponent wrap(final JComponent view) {
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Placed at NORTH, the page keeps its preferred height at the top instead of being
		// stretched; the scroll pane takes over when it is taller than the tab.
		panel.add(view, BorderLayout.NORTH);
		final JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		return scrollPane;
	}

	private void updateHelpId() {
		final int index = tabs.getSelectedIndex();
		// The index is -1 when there are no tabs, so the bounds check gives null then.
		helpAction.setHelpId(index >= 0 && index < helpIds.size() ? helpIds.get(index) : null);
	}

	private JComponent createButtonPanel() {
		final JPanel panel = new JPanel(new GridLayout(1, 2));
		panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray));

		final JPanel left = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final IconButton helpButton = new IconButton();
		helpButton.setAction(helpAction);
		left.add(helpButton);
		panel.add(left);

		final JPanel right = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		final JButton okButton = new IconButton("config.dialog.ok");
		okButton.addActionListener(e -> ok());
		final JButton cancelButton = new IconButton("config.dialog.cancel");
		cancelButton.addActionListener(e -> cancel());
		right.add(okButton);
		right.add(cancelButton);
		// Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
		panel.add(right);
		return panel;
	}

	private void ok() {
		LOG.debug("save settings");
		// Pages write into the process settings first, so the properties copied below already hold
		// the new values.
		for (final ProcessConfigComponent page : pages) {
			page.save();
		}
		final Config config = Config.getInstance();
		config.setProcessProperties(Document.getInstance().getProcessFactory().getProperties());
		// close() runs before storeDefault so the dialog size it sets is stored too, and it
		// removes the reload listener, so the change event fired below does not reload the pages
		// of this closing dialog.
		close();
		config.storeDefault(false);
		config.fireConfigChangedEvent();
	}

	private void cancel() {
		// Nothing is saved from the pages; the size is set in the Config, but no store happens
		// here.
		LOG.debug("settings dropped");
		close();
	}

	private void close() {
		Config.getInstance().removeListener(reload);
		Config.getInstance().setConfigDialogSize(getSize());
		setVisible(false);
		dispose();
	}
}
