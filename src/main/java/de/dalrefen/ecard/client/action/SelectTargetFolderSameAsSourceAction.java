/*
 * An action with no dialog: each trigger only calls setSameAsSource on the handler given at
 * construction, so results go to the signed file's own location.
 */
package de.dalrefen.ecard.client.action;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class SelectTargetFolderSameAsSourceAction extends AbstractSignerAction {
	private static final long serialVersionUID = 1L;
	private transient SelectTargetFolderHandler selectTargetFolderhandler;

	protected SelectTargetFolderSameAsSourceAction(String key, Component parent, SelectTargetFolderHandler handler) {
		super(key, parent);
		setKeyAndIcon(true);
		this.selectTargetFolderhandler = handler;
	}

	public void actionPerformed(ActionEvent evt) {
		selectTargetFolderhandler.setSameAsSource();
	}
}
