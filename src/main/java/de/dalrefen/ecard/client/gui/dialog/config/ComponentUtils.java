package de.dalrefen.ecard.client.gui.dialog.config;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.IconScalingUtils;
import de.dalrefen.ecard.client.gui.SignerTheme;
import de.dalrefen.ecard.client.gui.view.component.CurvedBorder;

import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Helpers for the pages of the settings dialog and other forms: titled borders, focus marks and
 * icons.
 */
public final class ComponentUtils {

	private ComponentUtils() {
	}

	/**
	 * Rounded border with the text under the key as title.
	 */
	public static Border createTitledCurvedBorder(final String key) {
		return createTitledBorder(Messages.getString(key));
	}

	private static Border createTitledBorder(final String title) {
		return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
				BorderFactory.createTitledBorder(CurvedBorder.createDefault(), title, TitledBorder.LEADING,
						TitledBorder.TOP));
	}

	/**
	 * Gives the panel a rounded border with the given (translated) title, makes it focusable and
	 * marks the border while it has the focus.
	 */
	public static void setTitledFocusableBorder(final JComponent component, final String title) {
		component.setBorder(createTitledBorder(title));
		component.getAccessibleContext().setAccessibleName(title);
		component.setFocusable(true);
		component.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				component.setBorder(BorderFactory.createCompoundBorder(CurvedBorder.FOCUSED_BORDER,
						BorderFactory.createTitledBorder(CurvedBorder.createDefault(), title, TitledBorder.LEADING,
								TitledBorder.TOP)));
			}

			@Override
			public void focusLost(final FocusEvent e) {
				component.setBorder(createTitledBorder(title));
			}
		});
	}

	/**
	 * Focus listener that draws the focus border around the component while it has the focus.
	 */
	public static FocusListener createFocusListenerFor(final JComponent component) {
		final Border original = component.getBorder();
		return new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {
				component.setBorder(original == null ? CurvedBorder.FOCUSED_BORDER
						: BorderFactory.createCompoundBorder(CurvedBorder.FOCUSED_BORDER, original));
			}

			@Override
			public void focusLost(final FocusEvent e) {
				component.setBorder(original == null ? CurvedBorder.EMPTY_BORDER
						: BorderFactory.createCompoundBorder(CurvedBorder.EMPTY_BORDER, original));
			}
		};
	}

	/**
	 * Marks the text field of the spinner while it has the focus.
	 */
	public static void addFocusListenerFor(final JSpinner spinner) {
		final JComponent editor = spinner.getEditor();
		final JComponent field = editor instanceof JSpinner.DefaultEditor
				? ((JSpinner.DefaultEditor) editor).getTextField() : editor;
		field.setBorder(SignerTheme.TEXTFIELD_FOCUSLESS);
		field.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {
				field.setBorder(SignerTheme.TEXTFIELD_FOCUSED);
			}

			@Override
			public void focusLost(final FocusEvent e) {
				field.setBorder(SignerTheme.TEXTFIELD_FOCUSLESS);
			}
		});
	}

	/**
	 * Mouse listener that gives the component the focus when it is clicked.
	 */
	public static MouseAdapter createMouseAdapterFor(final JComponent component) {
		component.setFocusable(true);
		return new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				component.requestFocusInWindow();
			}
		};
	}

	/**
	 * Makes a component (e.g. a label) reachable with the keyboard and marks it while it has the
	 * focus.
	 */
	public static <T extends JComponent> T makeFocusable(final T component) {
		component.setFocusable(true);
		if (component.getBorder() == null) {
			component.setBorder(CurvedBorder.EMPTY_BORDER);
		}
		component.addFocusListener(createFocusListenerFor(component));
		return component;
	}

	/**
	 * Panel that holds the checkbox at its left.
	 */
	public static JPanel layoutCheckbox(final JCheckBox checkBox) {
		final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		checkBox.addFocusListener(createFocusListenerFor(checkBox));
		panel.add(checkBox);
		return panel;
	}

	/**
	 * Icon named under key + ".icon", or null.
	 */
	public static Icon getIcon(final String key) {
		return IconScalingUtils.createMultiResIcon(key + ".icon");
	}
}
