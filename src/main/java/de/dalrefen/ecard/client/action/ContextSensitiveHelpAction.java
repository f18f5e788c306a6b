/*
 * Help action whose message key is either the default "action.contextsinsitivehelp" or that key
 * prefixed by a context key the caller gives.
 */
package de.dalrefen.ecard.client.action;

import java.awt.Component;

public class ContextSensitiveHelpAction extends HelpAction {

    ContextSensitiveHelpAction(final Component parent) {
        super("action.contextsinsitivehelp",  parent);
    }

    public ContextSensitiveHelpAction(Component parent, String key) {
    	super(key + ".action.contextsinsitivehelp", parent);
    }

	private static final long serialVersionUID = 1L;
}
