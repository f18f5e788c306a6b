package de.dalrefen.ecard.client.control.step;

import javax.swing.event.ChangeEvent;

/**
 * Listener to informed abut the finished state
 */
public interface StepChangedListener {
	/** Called if a component finished her state */
    void stateChanged(ChangeEvent e);
    /**
     * Called with true or false to switch the listener on or off. No event is passed.
     */
    void setActive(boolean active);
}
