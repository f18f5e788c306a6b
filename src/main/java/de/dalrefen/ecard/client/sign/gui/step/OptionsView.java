/*
 * Shows the options of an Options step and keeps them in sync both ways. User actions go through
 * changed() or a TextListener into the step's setters, and stateChanged() reads the step back into
 * the controls. While stateChanged() fills the controls, the updating flag stops those listeners
 * from writing back or sending formularChanged. stateChanged() hands itself to the event dispatch
 * thread when called from another thread. A locale change rebuilds every control, and initGUI
 * refills them from the step.
 */
package de.dalrefen.ecard.client.sign.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.GridBagPanel;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.XMLSignatureType;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.control.step.Options;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * View of the sign options: CMS signature detached or enveloping, PDF and XML documents signed
 * inside the document (with reason and location for PDF), signature timestamp.
 */
public class OptionsView extends JPanel implements StepChangedListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The step holds every option value, and this view reads and writes them only through it.
	 */
	private final transient Options optionsStep;

	/**
	 * These fields are reassigned on each initGUI, so they always refer to the controls currently
	 * shown.
	 */
	private JRadioButton detachedButton;
	private JRadioButton envelopedButton;
	private JCheckBox pdfInlineBox;
	private JTextField reasonField;
	private JTextField locationField;
	private JCheckBox xmlInlineBox;
	private JCheckBox timestampBox;

	/** true while the controls are filled from the step, so their listeners do not write back */
	private boolean updating = false;

	public OptionsView(Options step) {
		this.optionsStep = step;
		initGUI();
		// Registered once, in the constructor, so rebuilding the controls adds no second
		// registration.
		optionsStep.addStateChangeListener(this);
		LocaleChanger.getInstance().addObserver(this);
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		// The description key is built from the step name, for example "step.options" for a step
		// named "options".
		add(new DescriptionPanel("step." + optionsStep.getStepName().getName()), BorderLayout.NORTH);

		final JPanel content = new JPanel(new GridBagLayout());
		final Insets insets = new Insets(5, 5, 5, 5);
		content.add(createSignatureTypePanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		content.add(createPdfPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		content.add(createXmlPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		JComponent timestampPanel = createTimestampPanel();
		LicenceTyp timestampLicence = optionsStep.getTimestampLicenceTyp();
		// The timestamp panel is passed with its own licence and the constraints for row 3 instead
		// of being added directly.
		JComponentUtils.setLookByLicence(timestampPanel, timestampLicence, content, new GridBagConstraints(0, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		// The empty panel in row 4 has weighty 1.0 and takes the leftover height, so rows 0 to 3
		// stay at the top.
		content.add(new JPanel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH, insets, 0, 0));
		add(content, BorderLayout.CENTER);

		// The controls are filled from the step before the licence looks are applied.
		stateChanged(null);
		JComponentUtils.setLookByLicence(content, optionsStep.getLicenceTyp());
		// The step's licence look is applied to all of the content first. When that licence is
		// editable, the timestamp panel's own licence look is applied again, last, so it is what
		// counts for that panel.
		if (optionsStep.getLicenceTyp().isEditable()) {
			JComponentUtils.setLookByLicence(timestampPanel, timestampLicence);
		}
	}

	private JComponent createSignatureTypePanel() {
		GridBagPanel panel = new GridBagPanel(new double[] {1.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("view.options.signaturetype.title"));
		detachedButton = new JRadioButton(Messages.getString("view.options.signaturetype.detached"));
		envelopedButton = new JRadioButton(Messages.getString("view.options.signaturetype.enveloped"));
		// The ButtonGroup lets only one of the two buttons be selected at a time.
		ButtonGroup group = new ButtonGroup();
		group.add(detachedButton);
		group.add(envelopedButton);
		detachedButton.addActionListener(e -> changed(() -> optionsStep.setSignatureType(SignatureType.detachedPKCS7)));
		envelopedButton.addActionListener(e -> changed(() -> optionsStep.setSignatureType(SignatureType.envelopedPKCS7)));
		Insets insets = new Insets(2, 20, 2, 5);
		panel.addComponent(panel, detachedButton, row(0, insets));
		panel.addComponent(panel, envelopedButton, row(1, insets));
		return panel;
	}

	private JComponent createPdfPanel() {
		GridBagPanel panel = new GridBagPanel(new double[] {0.0, 1.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("view.options.pdf.title"));
		pdfInlineBox = new JCheckBox(Messages.getString("view.options.pdf.inline"));
		// An unticked box writes pdfDetached, while stateChanged ticks the box for every type
		// other than pdfDetached.
		pdfInlineBox.addActionListener(e -> changed(() -> optionsStep.setPDFSignatureType(
				pdfInlineBox.isSelected() ? PDFSignatureType.pdfInline : PDFSignatureType.pdfDetached)));
		reasonField = new JTextField(30);
		locationField = new JTextField(30);
		// Text edits reach the step on every keystroke but, unlike changed(), send no
		// formularChanged.
		reasonField.getDocument().addDocumentListener(new TextListener(() -> optionsStep.setPDFSignatureReason(reasonField.getText())));
		locationField.getDocument().addDocumentListener(new TextListener(() -> optionsStep.setPDFSignatureLocation(locationField.getText())));
		Insets insets = new Insets(2, 20, 2, 5);
		panel.addComponent(panel, ComponentUtils.layoutCheckbox(pdfInlineBox), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		JLabel reasonLabel = new JLabel(Messages.getString("view.options.pdf.reason"));
		reasonLabel.setLabelFor(reasonField);
		JLabel locationLabel = new JLabel(Messages.getString("view.options.pdf.location"));
		locationLabel.setLabelFor(locationField);
		panel.addComponent(panel, reasonLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, reasonField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		panel.addComponent(panel, locationLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
		panel.addComponent(panel, locationField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
		return panel;
	}

	private JComponent createXmlPanel() {
		GridBagPanel panel = new GridBagPanel(new double[] {1.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("view.options.xml.title"));
		xmlInlineBox = new JCheckBox(Messages.getString("view.options.xml.inline"));
		xmlInlineBox.addActionListener(e -> changed(() -> optionsStep.setXMLSignatureType(
				xmlInlineBox.isSelected() ? XMLSignatureType.xmlInline : XMLSignatureType.xmlDetached)));
		panel.addComponent(panel, ComponentUtils.layoutCheckbox(xmlInlineBox), row(0, new Insets(2, 20, 2, 5)));
		return panel;
	}

	private JComponent createTimestampPanel() {
		GridBagPanel panel = new GridBagPanel(new double[] {1.0});
		panel.setBorder(ComponentUtils.createTitledCurvedBorder("view.options.timestamp.title"));
		timestampBox = new JCheckBox(Messages.getString("view.options.timestamp"));
		timestampBox.addActionListener(e -> changed(() -> optionsStep.createTimestamp(timestampBox.isSelected())));
		panel.addComponent(panel, ComponentUtils.layoutCheckbox(timestampBox), row(0, new Insets(2, 20, 2, 5)));
		return panel;
	}

	/**
	 * Builds a one-column row anchored left with no fill; weightx 1.0 lets the column take the
	 * extra width.
	 */
	private static GridBagConstraints row(int y, Insets insets) {
		return new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				insets, 0, 0);
	}

	/**
	 * Runs a change of the user in the step and tells the step's listeners.
	 */
	private void changed(Runnable change) {
		// During a refill from the step nothing is written.
		if (updating) {
			return;
		}
		change.run();
		// After the change, the step's listeners are told through formularChanged with an event
		// built from null.
		optionsStep.formularChanged(new FormularChangedEvent(null));
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// Calls from other threads are queued on the event dispatch thread with the same event,
		// and the caller does not wait.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> stateChanged(event));
			return;
		}
		// Reset in finally, so an exception from a getter cannot leave the listeners switched off.
		updating = true;
		try {
			// Any type other than envelopedPKCS7, null included, selects the detached button.
			boolean enveloped = optionsStep.getSignatureType() == SignatureType.envelopedPKCS7;
			envelopedButton.setSelected(enveloped);
			detachedButton.setSelected(!enveloped);
			// A null PDF type ticks the box, since null is not equal to pdfDetached; the same
			// holds for the XML box.
			pdfInlineBox.setSelected(optionsStep.getPDFSignatureType() != PDFSignatureType.pdfDetached);
			xmlInlineBox.setSelected(optionsStep.getXMLSignatureType() != XMLSignatureType.xmlDetached);
			setText(reasonField, optionsStep.getPDFSignatureReason());
			setText(locationField, optionsStep.getPDFSignatureLocation());
			timestampBox.setSelected(optionsStep.createTimestamp());
		} finally {
			updating = false;
		}
	}

	private static void setText(JTextField field, String text) {
		// A null value is shown as an empty field. Equal text is not set again, which leaves the
		// caret and selection in place: a field already holding "Approval" is untouched when the
		// step also holds "Approval".
		String value = text != null ? text : "";
		if (!value.equals(field.getText())) {
			field.setText(value);
		}
	}

	@Override
	public void setActive(boolean active) {
		// Refills the controls on activation only, so values changed while the view was hidden are
		// shown; deactivation does nothing.
		if (active) {
			stateChanged(null);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// initGUI ends by calling stateChanged(null), so the new controls show the step's current
		// values.
		removeAll();
		initGUI();
		revalidate();
	}

	/**
	 * Writes the text of a field into the step on every edit of the user.
	 */
	private final class TextListener implements DocumentListener {

		/**
		 * Writes one field's text into the step.
		 */
		private final Runnable change;

		TextListener(Runnable change) {
			this.change = change;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			// All three document callbacks run the same change, and each is skipped while updating
			// is set.
			if (!updating) {
				change.run();
			}
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			if (!updating) {
				change.run();
			}
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			if (!updating) {
				change.run();
			}
		}
	}
}
