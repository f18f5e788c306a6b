/*
 * Action that reports an alias choice to a handler: a set alias goes to aliasSelected, and a null
 * alias goes to aliasWasSelected.
 */
package de.dalrefen.ecard.client.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class AliasSelectionAction extends AbstractSignerAction {

	private static final long serialVersionUID = 1L;
	
    private static final String ACTION_NAME_KEY = "action.alias.selection";
	private transient AliasSelectionHandler handler;
	private String alias;

	protected AliasSelectionAction(Component parent, AliasSelectionHandler handler, String alias) {
		super(ACTION_NAME_KEY, parent);
		// Built without an icon name, so hasIcon returns false.
		setKeyAndIcon(false);
		this.handler = handler;
		this.alias = alias;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		if (alias != null) {
			handler.aliasSelected(alias);
		} else {
			handler.aliasWasSelected();
		}
		
	}
}
