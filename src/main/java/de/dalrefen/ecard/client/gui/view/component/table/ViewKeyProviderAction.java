package de.dalrefen.ecard.client.gui.view.component.table;

import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;

/**
 * Simple "Decoupled Proxy" for table actions. This can't contain any
 * references to the underlying table, since the table has a limited scope and
 * lifecycle compared to the model. Hence, any data you put in here should ONLY
 * be in here temporary and hence be set exactly when the action is invoked and
 * the action should be cleaned by the caller afterwards.
 *
 */
public class ViewKeyProviderAction {

	/**
	 * The key provider is fixed at construction and has no setter, so each provider needs its own
	 * action.
	 */
	private KeyProvider kp;
	
	/**
	 * initialized with the key provider 
	 * @param kp
	 */
	public ViewKeyProviderAction(KeyProvider kp){
		this.kp = kp;
	}

	/**
	 * get the KeyProvider
	 * @return KeyProvider
	 */
	public KeyProvider getKeyProvider() {
		return kp;
	}
}
