/*
 * Main window of the client: run builds the menus from the shared ActionFactory actions, the
 * navigation column and the content area, then marks the framework online. A ProcessChoose drives
 * which process is shown, using createView to build the views for the content area. Its change
 * events carry the chosen name, which switches the navigation panel to match. Process views and
 * navigation panels are cached per process name, so switching back reuses them. Locale changes
 * arrive through propertyChange, which rebuilds the title, the menus and the home view.
 */
package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.GUIClientStarter;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.AbstractSignerAction;
import de.dalrefen.ecard.client.action.ActionFactory;
import de.dalrefen.ecard.client.action.SubsequentProcessHandler;
import de.dalrefen.ecard.client.control.process.ProcessChoose;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.process.RootProcessName;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.NavigationPanel;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The main window: menus built from the shared actions of the ActionFactory, the navigation with
 * the processes at the left, and at the right the home view or the steps of the chosen process.
 */
public class GUIClient extends GUIClientStarter implements PropertyChangeListener, SubsequentProcessHandler {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(GUIClient.class);

	/**
	 * Null until run has finished building the window, so getClientView returns null before that.
	 */
	private transient ClientView clientView;

	private NavigationView navigationView;

	private final DynamicView contentView = new DynamicView();

	/**
	 * One view per process, created on first use and never removed, so returning to a process
	 * reuses its view.
	 */
	private final transient Map<ProcessName, ProcessView> processViews = new HashMap<>();

	private final transient Map<ProcessName, NavigationPanel> navigationPanels = new HashMap<>();

	public GUIClient() {
		super();
		setTitle(Messages.getString("application.name"));
		final ImageIcon icon = IconScalingUtils.createMultiResIcon("application.icon");
		if (icon != null) {
			setIconImage(icon.getImage());
		}
		// Closing does nothing by itself; the listener added in run sends the close through the
		// exit action instead.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * Builds menus and views; from then on the client view answers requests.
	 */
	public void run() {
		LOG.info("FrameworkState : {} -> starting", Document.getInstance().getCurrentFrameworkState());
		// The state is starting while the GUI is built, and becomes online only at the end of run,
		// after the client view exists.
		Document.getInstance().setCurrentFrameworkState(FrameworkState.starting);
		initGUI();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				Document.getInstance().getActionFactory().getExitAction()
						.actionPerformed(new ActionEvent(GUIClient.this, ActionEvent.ACTION_PERFORMED, "exit"));
			}
		});
		// Registered after initGUI, so a locale change only reaches a window that is already
		// built.
		LocaleChanger.getInstance().addObserver(this);
		clientView = new ClientView();
		Document.getInstance().setCurrentFrameworkState(FrameworkState.online);
	}

	private void initGUI() {
		setJMenuBar(createMenuBar());
		final JPanel content = new JPanel(new BorderLayout());
		navigationView = new NavigationView();
		navigationView.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.gray));
		// In the WEST slot BorderLayout uses only the preferred width of 220 pixels; the height of
		// 10 is stretched to the window height.
		navigationView.setPreferredSize(new Dimension(220, 10));
		navigationView.setVisible(!Config.getInstance().isNavigationInvisible());
		content.add(navigationView, BorderLayout.WEST);
		content.add(contentView, BorderLayout.CENTER);
		setContentPane(content);
		final ProcessChoose processChoose = Document.getInstance().getProcessFactory().getProcessChoose();
		// Hands ProcessChoose the content area, with createView as the factory for the views it
		// shows there.
		processChoose.setDynamicView(contentView, this::createView);
		// Each property change of ProcessChoose carries the new process name, which switches the
		// navigation column to match.
		processChoose.addPropertyChangeListener(evt -> showNavigation((ProcessName) evt.getNewValue()));
		// The start view is the root, and its navigation panel is set directly as well.
		processChoose.showProcess(RootProcessName.getInstance());
		showNavigation(RootProcessName.getInstance());
		setMinimumSize(new Dimension(760, 520));
		pack();
		// pack gives the preferred size, which is then raised to at least 960 by 640: a packed 800
		// by 700 window becomes 960 by 700.
		setSize(new Dimension(Math.max(getWidth(), 960), Math.max(getHeight(), 640)));
		setLocationRelativeTo(null);
	}

	private JMenuBar createMenuBar() {
		final ActionFactory factory = Document.getInstance().getActionFactory();
		final JMenuBar menuBar = new JMenuBar();

		final JMenu fileMenu = createMenu("menu.file");
		fileMenu.add(createMenuItem(factory.getImportConfigFileAction()));
		fileMenu.add(createMenuItem(factory.getExportConfigFileAction()));
		fileMenu.add(createMenuItem(factory.getSaveConfigFileAction()));
		fileMenu.add(createMenuItem(factory.getResetConfigFileAction()));
		fileMenu.addSeparator();
		fileMenu.add(createMenuItem(factory.getExitAction()));
		menuBar.add(fileMenu);

		final JMenu settingsMenu = createMenu("menu.settings");
		settingsMenu.add(createMenuItem(factory.getConfigureAction()));
		final JMenu fontMenu = createMenu("menu.font");
		for (final FontSize fontSize : FontSize.values()) {
			fontMenu.add(createMenuItem(factory.createChangeFontAction(true, fontSize)));
		}
		settingsMenu.add(fontMenu);
		settingsMenu.add(createMenuItem(factory.getRedisplayDialogsAction()));
		final LicenceTyp subsequentProcessLT = Document.getInstance().getProductFunctions()
				.enableGeneralActionsSettingsSubsequentProcess();
		// The menu entry for subsequent processes appears only when its licence is visible and the
		// config is saved; the licence's editable flag decides whether it is enabled.
		if (subsequentProcessLT.isVisible() && Document.getInstance().isSaveConfig()) {
			final AbstractSignerAction manageAction = (AbstractSignerAction) factory.createManageSubsequentProcess(this);
			manageAction.setEnabled(subsequentProcessLT.isEditable());
			settingsMenu.add(createMenuItem(manageAction));
		}
		settingsMenu.addSeparator();
		settingsMenu.add(createMenuItem(factory.getLicenceDialogAction()));
		menuBar.add(settingsMenu);

		final JMenu helpMenu = createMenu("menu.help");
		helpMenu.add(createMenuItem(factory.getHelpAction()));
		helpMenu.add(createMenuItem(factory.getContextSensitiveHelpAction()));
		helpMenu.addSeparator();
		helpMenu.add(createMenuItem(factory.createShowProtocolAction(true)));
		helpMenu.add(createMenuItem(factory.createSendProtocolAction(true)));
		helpMenu.addSeparator();
		helpMenu.add(createMenuItem(factory.getInfoAction()));
		menuBar.add(helpMenu);
		return menuBar;
	}

	private static JMenu createMenu(final String key) {
		final JMenu menu = new JMenu(Messages.getString(key));
		// Only the first character of the mnemonic resource is used; a null or empty resource
		// leaves the menu without a mnemonic.
		final String mnemonic = Messages.getResource(key + ".mnemonic");
		if (mnemonic != null && !mnemonic.isEmpty()) {
			menu.setMnemonic(mnemonic.charAt(0));
		}
		return menu;
	}

	private static JMenuItem createMenuItem(final AbstractSignerAction action) {
		final JMenuItem item = new JMenuItem(action);
		// Actions with an icon get a change listener from the action; for the others, the item's
		// icon is cleared.
		if (action.hasIcon()) {
			item.addChangeListener(action.createChangeListenerForMenuItem());
		} else {
			item.setIcon(null);
		}
		return item;
	}

	/**
	 * Builds the view the ProcessChoose puts into the content area: the home view for the root,
	 * else the steps of the process, starting with its first step. The view of a process is kept,
	 * so its steps keep their views.
	 */
	private JComponent createView(final ProcessName name) {
		// The root name never reaches the process factory; the root and a null process both get a
		// fresh home panel on each call.
		final ProcessI process = RootProcessName.getInstance().equals(name) ? null
				: Document.getInstance().getProcessFactory().getProcess(name);
		if (process == null) {
			final JPanel home = new JPanel(new BorderLayout());
			home.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			home.add(new DescriptionPanel("view.home"), BorderLayout.NORTH);
			return home;
		}
		final ProcessView view = processViews.computeIfAbsent(name, n -> new ProcessView(process));
		// Every request for the view sends it back to the first step, even when the cached view
		// was left at a later one.
		view.showFirstStep();
		return view;
	}

	private void showNavigation(final ProcessName name) {
		// NavigationPanel::new is called with the name only once per process; later calls reuse
		// the stored panel.
		navigationView.setView(navigationPanels.computeIfAbsent(name, NavigationPanel::new), name);
	}

	public ClientView getClientView() {
		return clientView;
	}

	/**
	 * Keeps the policy a request asks for; Document hands it to the processes.
	 */
	public void setupProcessPolicy(final ProcessPolicy policy) {
		// A null policy is stored as useDefault.
		Document.getInstance().setProcessPolicy(policy != null ? policy : ProcessPolicy.useDefault);
	}

	@Override
	public List<SubsequentProcess> getSubsequentProcessList() {
		return Config.getInstance().getSubsequentProcessList();
	}

	@Override
	public boolean addSubsequentProcess(final SubsequentProcess process) {
		final boolean changed = Config.getInstance().addSubsequentProces(process);
		// The config is written after every call, whether or not the list changed.
		Config.getInstance().storeDefault();
		return changed;
	}

	@Override
	public boolean removeSubsequentProcess(final SubsequentProcess process) {
		final boolean changed = Config.getInstance().removeSubsequentProces(process);
		Config.getInstance().storeDefault();
		return changed;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		setTitle(Messages.getString("application.name"));
		// The menus are rebuilt because their texts and mnemonics are read only when they are
		// created.
		setJMenuBar(createMenuBar());
		SwingUtilities.updateComponentTreeUI(this);
		// Only the home view is rebuilt with the new texts; a cached process view stays in place.
		if (RootProcessName.getInstance().equals(contentView.getProcessName())) {
			contentView.setView(createView(RootProcessName.getInstance()), RootProcessName.getInstance());
		}
		revalidate();
		repaint();
	}
}
