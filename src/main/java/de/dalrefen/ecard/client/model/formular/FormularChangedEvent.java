package de.dalrefen.ecard.client.model.formular;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the steps of a process that parts of its form changed. The list names what has changed
 * so far (for example the steps that already handled the event).
 */
public class FormularChangedEvent {

	public final List<Object> allChangedFormularClasses;

	public FormularChangedEvent(List<Object> allChangedFormularClasses) {
		this.allChangedFormularClasses = allChangedFormularClasses != null
				? new ArrayList<>(allChangedFormularClasses) : new ArrayList<>();
	}

	public void addChangedFormular(Object changedFormular) {
		allChangedFormularClasses.add(changedFormular);
	}
}
