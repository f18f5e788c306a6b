/*
 * Builds a side list of toggle buttons, one per process from the document's process factory,
 * ordered by process index and filtered by the licence stored under "process/" plus the process
 * name. Each button's action calls back startProcess, which hands the name to the process chooser.
 * Because the panel observes the LocaleChanger, each locale event discards and rebuilds all its
 * children, so the title and button texts are read again.
 */
package de.dalrefen.ecard.client.gui.view.component;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.ProcessActionHandler;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Lists the processes the licence shows, as buttons that start them; the given process is
 * marked. A process the licence does not let the user run is shown disabled.
 */
public class NavigationPanel extends JPanel implements ProcessActionHandler, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private final transient ProcessName activeProcess;

	public NavigationPanel(final ProcessName activeProcess) {
		super(new BorderLayout());
		this.activeProcess = activeProcess;
		initGUI();
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		final JLabel title = new JLabel(Messages.getString("view.navigation.title"));
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		title.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		add(title, BorderLayout.NORTH);

		// One column with as many rows as there are buttons, 8 pixels apart.
		final JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 8));
		final ButtonGroup group = new ButtonGroup();
		final Document document = Document.getInstance();
		// The processes are copied into a new list, so sorting leaves the factory's own collection
		// in its order.
		final List<ProcessI> processes = new ArrayList<>(document.getProcessFactory().getProcesses());
		// For example, processes with indexes 3, 1 and 2 are listed top to bottom as 1, 2, 3.
		processes.sort(Comparator.comparingInt(p -> p.getProcessName().getProcessIndex()));
		for (final ProcessI process : processes) {
			final ProcessName name = process.getProcessName();
			final LicenceTyp licence = document.getProductFunctions().getLicence("process/" + name.getName());
			// A missing licence counts as visible; only a licence that is present and not visible
			// hides the process.
			if (licence != null && !licence.isVisible()) {
				continue;
			}
			final JToggleButton button = new JToggleButton(document.getActionFactory().createProcessAction(name, this));
			button.setHorizontalAlignment(SwingConstants.LEADING);
			// The ButtonGroup allows at most one selected button, so only the active process shows
			// as pressed.
			button.setSelected(name.equals(activeProcess));
			// The enabled state is set on the action, which the button follows. A missing licence
			// leaves the button enabled.
			button.getAction().setEnabled(licence == null || licence.isEditable());
			group.add(button);
			buttons.add(button);
		}
		final JPanel north = new JPanel(new BorderLayout());
		// In the NORTH of a wrapper the button column keeps its preferred height instead of being
		// stretched over the CENTER area.
		north.add(buttons, BorderLayout.NORTH);
		add(north, BorderLayout.CENTER);
	}

	@Override
	public void startProcess(final ProcessName processName) {
		Document.getInstance().getProcessFactory().getProcessChoose().showProcess(processName);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// The old children are dropped first, so the rebuild starts from an empty panel.
		// revalidate and repaint then make the layout and the screen follow.
		removeAll();
		initGUI();
		revalidate();
		repaint();
	}
}
