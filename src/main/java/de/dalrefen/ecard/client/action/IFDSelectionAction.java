/*
 * Hands one card reader name to an IFDSelectionHandler. With a fixed name, given at construction
 * and shown as the action's label, that name is passed on at once. Without one, the readers come
 * from the client view of the main frame, and the user picks one in a list.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.GUIClient;
import de.dalrefen.ecard.client.model.CardReader;
import de.dalrefen.ecard.client.model.Document;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Reports a card reader to the handler: the one given, or, without one, the reader the user
 * picks from the readers the client view knows.
 */
public class IFDSelectionAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;

	private static final String ACTION_NAME_KEY = "action.ifd.selection";

	private final transient IFDSelectionHandler handler;

	/**
	 * Null means the user chooses the reader when the action runs.
	 */
	private final String terminalName;

	protected IFDSelectionAction(final Component parent, final IFDSelectionHandler handler, final String terminalName) {
		super(ACTION_NAME_KEY, parent);
		setKeyAndIcon(false);
		this.handler = handler;
		this.terminalName = terminalName;
		// A fixed reader name replaces the text from the action key as the label.
		if (terminalName != null) {
			putValue(Action.NAME, terminalName);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// A fixed name goes straight to the handler, with no check that such a reader is present.
		if (terminalName != null) {
			handler.terminalSelected(terminalName);
			return;
		}
		final List<CardReader> readers = availableReaders();
		// No known readers: the user gets a message and the handler is not called.
		if (readers.isEmpty()) {
			Document.getInstance().showMessageDialogText(parent, Messages.getString("dialog.ifd.none.message"));
			return;
		}
		final String[] names = new String[readers.size()];
		for (int i = 0; i < names.length; i++) {
			// The handler gets the String.valueOf text of the chosen CardReader, not the object
			// itself.
			names[i] = String.valueOf(readers.get(i));
		}
		// The first reader is selected at the start; the dialog returns null on cancel, and then
		// the handler is not called.
		final Object chosen = JOptionPane.showInputDialog(parent, Messages.getString("dialog.ifd.selection.message"),
				Messages.getString("dialog.ifd.selection.title"), JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
		if (chosen != null) {
			handler.terminalSelected((String) chosen);
		}
	}

	private List<CardReader> availableReaders() {
		// Readers are only known when the main frame is a GUIClient with a client view; otherwise
		// the list is empty.
		if (Document.getInstance().getFrame() instanceof GUIClient) {
			final GUIClient client = (GUIClient) Document.getInstance().getFrame();
			if (client.getClientView() != null) {
				return client.getClientView().getAvailableCardReader();
			}
		}
		return Collections.emptyList();
	}
}
