/*
 * Shows the process's steps one at a time in the centre panel, with `current` as the index of the
 * shown step. next() only moves on when the current step is complete: it finishes that step and
 * activates the next step not to be skipped. back() cancels the current step and activates the
 * previous one. Each step reports state changes through stateChanged, which recomputes the labels
 * and buttons on the event thread. Activating a working step starts its job on a daemon thread,
 * whose end resets the framework state and refreshes the buttons. Nothing is shown until
 * showFirstStep is called.
 */
package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.step.SkippableStep;
import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.gui.step.WorkingStepView;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows the steps of one process one after another: the view of the current step, and buttons
 * back and forward. The forward button carries the button text of the step it leads to. Entering
 * the working step starts the job. Skippable steps that are complete and marked to be skipped are
 * passed over.
 */
public class ProcessView extends JPanel implements StepChangedListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(ProcessView.class);

	private final transient ProcessI process;

	private final transient List<Step> steps;

	/**
	 * Index into steps of the shown step; -1 means none is shown, so getCurrentStep returns null
	 * and updateTexts hides the next button.
	 */
	private int current = -1;

	private final JLabel titleLabel = new JLabel();

	private final JLabel stepLabel = new JLabel();

	private final JPanel stepPanel = new JPanel(new BorderLayout());

	private final IconButton backButton = new IconButton("view.process.back");

	private final IconButton nextButton = new IconButton("view.process.next");

	public ProcessView(final ProcessI process) {
		super(new BorderLayout());
		this.process = process;
		// Every step gets this view as listener, so a step that becomes complete re-enables the
		// next button through stateChanged.
		this.steps = process.getSteps();
		for (final Step step : steps) {
			step.addStateChangeListener(this);
		}

		final JPanel header = new JPanel(new BorderLayout());
		header.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray),
				BorderFactory.createEmptyBorder(8, 10, 8, 10)));
		setTitleFont();
		header.add(titleLabel, BorderLayout.WEST);
		header.add(stepLabel, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);

		stepPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		add(stepPanel, BorderLayout.CENTER);

		backButton.addActionListener(e -> back());
		nextButton.addActionListener(e -> next());
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray));
		buttons.add(backButton);
		buttons.add(nextButton);
		add(buttons, BorderLayout.SOUTH);

		// propertyChange is called on locale changes and re-reads the back text, the title font
		// and all step texts.
		LocaleChanger.getInstance().addObserver(this);
	}

	private void setTitleFont() {
		final Font font = UIManager.getFont("Label.font");
		// Bold and 4 points larger than the current label font; propertyChange calls this again,
		// so a changed default font is picked up.
		titleLabel.setFont(font.deriveFont(Font.BOLD, font.getSize2D() + 4f));
	}

	/**
	 * Shows the first step (or the first one not to be skipped).
	 */
	public void showFirstStep() {
		// With current at -1 this does nothing; otherwise the step shown before is cancelled, not
		// finished.
		leaveCurrent(false);
		current = -1;
		activate(nextIndex(-1));
	}

	/**
	 * The step shown at the moment, or null.
	 */
	private Step getCurrentStep() {
		return current >= 0 && current < steps.size() ? steps.get(current) : null;
	}

	/**
	 * Never passes the last step, so the last step is always reached even if it would be skipped.
	 * Example: 4 steps with steps 1 and 2 skipped, from 0 gives 1, then 2, then stops at 3. From
	 * the last index it returns steps.size(), which activate ignores.
	 */
	private int nextIndex(final int from) {
		int index = from + 1;
		while (index < steps.size() - 1 && isSkipped(steps.get(index))) {
			index++;
		}
		return index;
	}

	/**
	 * Never skips past index 0, so the first step is always reachable. Example: from 3 with steps
	 * 2 and 1 skipped, the result is 0.
	 */
	private int previousIndex(final int from) {
		int index = from - 1;
		while (index > 0 && isSkipped(steps.get(index))) {
			index--;
		}
		return index;
	}

	private static boolean isSkipped(final Step step) {
		// A skippable step is passed over only once it is also complete; an incomplete one is
		// still shown.
		return step instanceof SkippableStep && ((SkippableStep) step).skipStep() && step.isStateComplete();
	}

	private void leaveCurrent(final boolean forward) {
		final Step step = getCurrentStep();
		if (step == null) {
			return;
		}
		if (forward) {
			step.finishState();
		} else {
			step.cancelState();
		}
	}

	/**
	 * An index out of range leaves current and the shown view unchanged.
	 */
	private void activate(final int index) {
		if (index < 0 || index >= steps.size()) {
			return;
		}
		current = index;
		final Step step = steps.get(index);
		LOG.debug("step {} of {}", step.getStepName(), process.getProcessName());
		final JComponent view = step.getJComponent();
		stepPanel.removeAll();
		if (view != null) {
			stepPanel.add(view, BorderLayout.CENTER);
		}
		stepPanel.revalidate();
		stepPanel.repaint();
		// The step is started after its view is in place and before updateTexts, so the buttons
		// reflect its state after starting.
		step.startState();
		updateTexts();
		// The job only runs when the step is a WorkingStep and its component is also a
		// WorkingStepView.
		if (step instanceof WorkingStep && view instanceof WorkingStepView) {
			runWorkingStep((WorkingStepView) view);
		}
	}

	/**
	 * Runs the job of the working step outside the event thread; the buttons stay disabled while
	 * the framework is processing.
	 */
	private void runWorkingStep(final WorkingStepView view) {
		final Thread worker = new Thread(() -> {
			try {
				view.startProcess();
			} catch (RuntimeException e) {
				LOG.error(e, e);
			} finally {
				// The state is moved from processing to working when the job ends, including on an
				// exception, so that isProcessing turns false and the buttons can be enabled
				// again.
				if (FrameworkState.processing.equals(Document.getInstance().getCurrentFrameworkState())) {
					Document.getInstance().setCurrentFrameworkState(FrameworkState.working);
				}
				// The worker is not on the event thread, so the refresh is queued there.
				SwingUtilities.invokeLater(this::updateTexts);
			}
		}, "working-" + process.getProcessName().getName());
		// Daemon, so a running job does not keep the JVM alive on exit.
		worker.setDaemon(true);
		worker.start();
		updateTexts();
	}

	private void next() {
		final Step step = getCurrentStep();
		if (step == null || current >= steps.size() - 1) {
			return;
		}
		// An incomplete step keeps the view where it is; its details are shown only if there is
		// text.
		if (!step.isStateComplete()) {
			final String details = step.getInCompleteDetails();
			if (details != null && !details.isEmpty()) {
				Document.getInstance().showMessageDialogText(this, details);
			}
			return;
		}
		leaveCurrent(true);
		activate(nextIndex(current));
	}

	private void back() {
		if (current <= 0) {
			return;
		}
		leaveCurrent(false);
		// back from the results the process is no longer finished
		if (FrameworkState.finished.equals(Document.getInstance().getCurrentFrameworkState())) {
			process.isFinished(false);
		}
		activate(previousIndex(current));
	}

	private boolean isProcessing() {
		return FrameworkState.processing.equals(Document.getInstance().getCurrentFrameworkState());
	}

	/**
	 * Titles and button states for the current step.
	 */
	private void updateTexts() {
		final Step step = getCurrentStep();
		titleLabel.setText(process.getProcessName().getDisplayName());
		if (step == null) {
			stepLabel.setText("");
			nextButton.setVisible(false);
			backButton.setEnabled(false);
			return;
		}
		// The number is current + 1, so with current 0 of 5 steps the label reads step 1 of 5.
		stepLabel.setText(MessageFormat.format(Messages.getString("view.process.step"), current + 1, steps.size(),
				step.getStepName().getDisplayName()));
		final boolean processing = isProcessing();
		backButton.setEnabled(current > 0 && !processing);
		// The next button names the step nextIndex would reach, so a skipped step's name never
		// appears on it.
		if (current < steps.size() - 1) {
			final Step nextStep = steps.get(nextIndex(current));
			nextButton.setText(nextStep.getStepName().getButtonText());
			nextButton.setVisible(true);
			final boolean complete = step.isStateComplete();
			nextButton.setEnabled(complete && !processing);
			nextButton.setToolTipText(complete ? null : step.getInCompleteDetails());
		} else {
			nextButton.setVisible(false);
		}
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		// Steps may report changes from other threads, while the labels and buttons must only be
		// touched on the event thread.
		if (SwingUtilities.isEventDispatchThread()) {
			updateTexts();
		} else {
			SwingUtilities.invokeLater(this::updateTexts);
		}
	}

	@Override
	public void setActive(final boolean active) {
		// Deactivation is ignored; activation refreshes the texts.
		if (active) {
			stateChanged(null);
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// The next button text is set in updateTexts, so only the back text needs to be re-read
		// here.
		backButton.setText(Messages.getString("view.process.back"));
		setTitleFont();
		updateTexts();
	}
}
