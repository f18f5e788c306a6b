package de.dalrefen.ecard.client.gui.view.component.table;

/**
 * Simple "Decoupled Proxy" for table actions. This can't contain any references to
 * the underlying table, since the table has a limited scope and lifecycle compared
 * to the model. Hence, any data you put in here should ONLY be in here temporary
 * and hence be set exactly when the action is invoked and the action should be
 * cleaned by the caller afterwards.
 *
 */
public class TableDeleteAction {
	// empty
}
