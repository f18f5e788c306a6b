/*
 * Builds the shared frame for the application's dialogs. Each constructor fetches the context-help
 * action, then asks the subclass for its main panel, help key and actions. It lays these out above
 * a bordered button row, sizes the window and centers it on its owner. Key presses on the dialog's
 * components are forwarded to the help action whenever a help key is defined.
 */
package de.dalrefen.ecard.client.gui.dialog;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.action.AbstractSignerAction;
import de.dalrefen.ecard.client.action.HelpAction;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Basisklasse für alle Dialoge der Anwenderschnittstelle. Der
 * Dialog wird nicht angezeigt, sondern muss durch setVisible(true) angezeigt
 * werden.
 */
public abstract class AbstractDialog extends JDialog implements KeyListener {

	private static final long serialVersionUID = 1L;

	private String componentKey = "";

	private HelpAction helpAction;

	/**
	 * Used only to center the dialog once it has been packed.
	 */
	private Component owner;

	protected AbstractDialog(Dialog dialogOwner, boolean modal,
			String keyForComponent) {
		super(dialogOwner, modal);
		this.componentKey = keyForComponent;
		this.owner = dialogOwner;
		// prepare must run before init, because init builds the help button from helpAction. The
		// abstract getters are called here, during superclass construction, so subclass fields are
		// not yet assigned when they run.
		prepare();
		init();
		// Packing after the content is added sizes the window to fit it, so the centering that
		// follows uses the final size.
		pack();
		setLocationRelativeTo(owner);
	}

	protected AbstractDialog(Frame frameOwner, boolean modal,
			String keyForComponent) {
		super(frameOwner, modal);
		this.componentKey = keyForComponent;
		this.owner = frameOwner;
		prepare();
		init();
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * main panel which should be show
	 *
	 * @return the main panel
	 */
	abstract JComponent getMainPanel();

	/** defines context help page */
	abstract String getContextHelp();

	/** defines actions for button panel, OK, Yes as first, NO, Cancel at last */
	abstract List<AbstractSignerAction> getActions();

	private void prepare() {
		helpAction = (HelpAction) Document.getInstance().getActionFactory()
				.getContextSensitiveHelpAction();
	}

	private void init() {
		// The title is read by key; for example, componentKey "x" reads message "x.title".
		setTitle(Messages.getString(componentKey + ".title"));

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(this.getMainPanel(), BorderLayout.CENTER);
		panel.add(this.createButtonPanel(), BorderLayout.SOUTH);
		JComponentUtils.setKeyListenerToAllComponents(panel, this);

		this.add(panel);
	}

	private Component createButtonPanel() {
		JPanel panel = new JPanel();
		// The two cells have equal width: help goes left and the subclass actions go right. The
		// matte border draws a one-pixel gray line along the top only.
		panel.setLayout(new GridLayout(1, 2));
		panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray));

		// add help button
		panel.add(this.createLeftButtonPanel());

		// add other button
		panel.add(this.createRightButtonPanel());

		return panel;
	}

	private Component createRightButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.TRAILING));

		// Buttons appear right-aligned in list order, so the first action stands leftmost in the
		// group.
		for (AbstractSignerAction action : this.getActions()) {
			IconButton bt = new IconButton();
			bt.setAction(action);
			panel.add(bt);
		}
		return panel;
	}

	private Component createLeftButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));

		String helpKey = getContextHelp();
		// Only the null check matters here. The key's text is not used, and a null key leaves the
		// left cell empty.
		if (helpKey != null)
		{
			JButton helpButton = new IconButton();
			helpButton.setAction(this.helpAction);
			panel.add(helpButton);
		}
		return panel;
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Uses the same null rule as the help button. Without a help key, presses are ignored;
		// otherwise JComponentUtils.callAction decides from the event whether helpAction runs.
		if (getContextHelp() != null) {
			JComponentUtils.callAction(e, helpAction);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

}
