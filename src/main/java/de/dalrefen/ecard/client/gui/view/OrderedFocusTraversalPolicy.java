/*
 * Every method works on a fixed list and walks it from a start index in one direction, wrapping at
 * both ends, until it finds a component that can take the focus. After or before a component not
 * in the list, the search starts at the first or at the last entry.
 */
package de.dalrefen.ecard.client.gui.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the focus through the given components in their order, skipping those that cannot take
 * it. The first one that can is the default component.
 */
public class OrderedFocusTraversalPolicy extends FocusTraversalPolicy {

	private final List<Component> order;

	public OrderedFocusTraversalPolicy(final List<Component> order) {
		// Copies the list, so later changes to the caller's list do not change the order.
		this.order = new ArrayList<>(order);
	}

	private boolean accepts(final Component component) {
		return component.isVisible() && component.isEnabled() && component.isFocusable()
				&& component.isDisplayable();
	}

	private Component find(final int start, final int step) {
		final int size = order.size();
		for (int i = 0; i < size; i++) {
			// floorMod wraps in both directions: with three components, going backwards from index
			// 0 starts at -1, which becomes 2, then 1, then 0. The loop looks at each component
			// once and gives null if none can take the focus.
			final Component candidate = order.get(Math.floorMod(start + i * step, size));
			if (accepts(candidate)) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public Component getComponentAfter(final Container aContainer, final Component aComponent) {
		if (order.isEmpty()) {
			return null;
		}
		return find(order.indexOf(aComponent) + 1, 1);
	}

	@Override
	public Component getComponentBefore(final Container aContainer, final Component aComponent) {
		if (order.isEmpty()) {
			return null;
		}
		final int index = order.indexOf(aComponent);
		// A component not in the list starts the backward search at the last entry; for the
		// forward search, indexOf's -1 plus 1 starts at the first.
		return find(index < 0 ? order.size() - 1 : index - 1, -1);
	}

	@Override
	public Component getFirstComponent(final Container aContainer) {
		return order.isEmpty() ? null : find(0, 1);
	}

	@Override
	public Component getLastComponent(final Container aContainer) {
		return order.isEmpty() ? null : find(order.size() - 1, -1);
	}

	@Override
	public Component getDefaultComponent(final Container aContainer) {
		return getFirstComponent(aContainer);
	}
}
