package de.dalrefen.ecard.client.model.licence;

/**
 * What a licence allows for a function: enable (visible, editable, used), disable (visible, not
 * editable, not used), hide_disable (hidden, not editable, not used).
 */
public enum LicenceTyp {
	enable(true, true, true),
	disable(true, false, false),
	hide_disable(false, false, false);

	private final boolean visible;

	private final boolean editable;

	private final boolean used;

	LicenceTyp(boolean visible, boolean editable, boolean used) {
		this.visible = visible;
		this.editable = editable;
		this.used = used;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean useInProcess() {
		return used;
	}
}
