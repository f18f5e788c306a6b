/*
 * Builds the Swing panel for one working step: a description header, a results table fed from the
 * step's working results, and a subsequent-process chooser with a run button. The view registers
 * itself with the step for state and progress events, with Config for configuration changes and
 * with LocaleChanger. Each state or progress event reloads the table on the Swing event thread,
 * and state changes also put the step's chosen subsequent process back into the combo box.
 * Selecting a combo entry writes it back to the step, so the combo and the step stay in sync in
 * both directions. startProcess runs the step with the chosen follow-up, while the run button
 * passes the selection to the step's callSubsequentProcess.
 */
package de.dalrefen.ecard.client.gui.step;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.RootProcessName;
import de.dalrefen.ecard.client.control.step.ProgressEvent;
import de.dalrefen.ecard.client.control.step.ProgressListener;
import de.dalrefen.ecard.client.control.step.StepChangedListener;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.gui.view.OrderedFocusTraversalPolicy;
import de.dalrefen.ecard.client.gui.view.component.DescriptionPanel;
import de.dalrefen.ecard.client.gui.view.component.LocaleChanger;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.gui.dialog.AccessibleJLabel;
import de.dalrefen.ecard.client.gui.view.component.table.workingresult.WorkingResultTableFactory;
import de.dalrefen.ecard.client.gui.view.component.table.workingresult.WorkingResultTableI;
import de.dalrefen.ecard.client.gui.view.component.table.workingresult.WorkingResultTableModelI;
import de.dalrefen.ecard.client.gui.view.component.table.workingresult.WorkingResultTableMouseListenerFactory;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.ConfigListener;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkStatus;
import de.dalrefen.ecard.client.model.ProcessSubsequentProcess;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses choose through the constructors whether the results table is shown and which panel
 * receives the layout.
 */
public abstract class WorkingStepView extends JPanel implements StepChangedListener, ProgressListener, ConfigListener, PropertyChangeListener {

	private static final Logger LOG =LogManager.getLogger(WorkingStepView.class);
	private static final long serialVersionUID = 7824048116595091494L;

	/**
	 * The step this view shows and listens to; it is set before initGUI because every part of the
	 * GUI build reads it.
	 */
	protected transient WorkingStep lastStep;

	/**
	 * Holds the subsequent processes from Config without the step's own process; the item listener
	 * added in initGUI mirrors its selection into lastStep.
	 */
	protected JComboBox<SubsequentProcess> subsequentProcessCombobox;

	protected DescriptionPanel descriptionPanel;

	protected transient WorkingResultTableModelI resultsTableModel;

	protected transient WorkingResultTableI resultsTable;

	/**
	 * Not assigned in this class; setActive does nothing while it stays null.
	 */
	protected transient OrderedFocusTraversalPolicy focusTraversalPolicy;

	protected JPanel subsequentProcessPanel;

	/**
	 * The panel that initGUI lays out; it is this view itself when no content panel is passed.
	 */
	protected JPanel stepContentPanel;

	/**
	 * Starts disabled; the combo's item listener enables it only for a real follow-up process,
	 * when the licence allows editing and the step's working list has no error.
	 */
	private IconButton runSubsequentProcessButton;

	/**
	 * When false, the scroll pane with the results table is built but never added, so neither the
	 * table nor its Alt key binding is part of the window.
	 */
	private final boolean showResultTable;

	/**
	 * Constructor without step views
	 *
	 * @param workingStep
	 *            - the corresponding working step
	 */
	protected WorkingStepView( final WorkingStep workingStep ) {
		// Delegates with a null content panel, so the view itself receives the layout and the
		// results table is shown.
		this(workingStep, null);
	}

	/**
	 * Constructor WorkingStepView with optional result table
	 *
	 * @param workingStep
	 *            - the corresponding working step
	 * @param content
	 * @param showResultTable
	 *            - whether the result table is shown
	 */
	protected WorkingStepView( final WorkingStep workingStep, final JPanel content, final boolean showResultTable) {
		// Both fields must be set before initGUI, which reads showResultTable for table placement
		// and lastStep for names, results and listeners.
		this.showResultTable = showResultTable;
		this.lastStep = workingStep;

		if (content != null) {
			stepContentPanel = new JPanel();
		} else {
			stepContentPanel = this;
		}

		// The GUI is built before the listeners are registered, so the first table fill comes from
		// the stateChanged call at the end of initGUI rather than from a step event.
		initGUI( stepContentPanel );

		// These registrations route the step's state and progress events to stateChanged and
		// handleProgressEvent.
		lastStep.addStateChangeListener( this );
		lastStep.addProgressListener( this );

		// configChanged then rebuilds the combo entries from the current Config.
		Config.getInstance().addListener( this );

		LocaleChanger.getInstance().addObserver( this );
	}


	/**
	 * Constructor WorkingStepView
	 *
	 * @param workingStep
	 *            - the corresponding working step
	 * @param content
	 */
	protected WorkingStepView( final WorkingStep workingStep, final JPanel content) {
		this(workingStep, content, true);
	}

	/**
	 * retrieves WorkingResultList from WorkingStep
	 *
	 * @return WorkingResultList
	 */
	public List<WorkingResult> returnWorkingResultList() {
		return lastStep.getWorkingResults();
	}

	/**
	 * if in SignStep existing pre/post signatur GUI call
	 *
	 * @return boolean true or false if successful or not
	 */
	public boolean startProcess() {
		LOG.trace( "" );
		boolean successful = true;

		SubsequentProcess process = null;
		// The entry whose process name equals RootProcessName stands for no follow-up and leaves
		// process null, as does a selection that is not a SubsequentProcess; any other entry is
		// passed on to the step.
		Object obj =subsequentProcessCombobox.getSelectedItem();
		if( obj instanceof SubsequentProcess ){
			// Prüfen ob "keinen Folgeprozess" gewählt wurde
			if( (obj instanceof ProcessSubsequentProcess) &&
					((ProcessSubsequentProcess)obj).getProcessName().equals( RootProcessName.getInstance() ) ){
				LOG.trace( "none subsequent Prozess" );
			} else {
				process = (SubsequentProcess) obj;
				LOG.debug( "subsequent Prozess : {}", process );
			}
		}

		// The wait cursor is shown only around the run call, and the framework state is switched
		// to processing before the step runs.
		setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

		LOG.info("FrameworkState : {} -> processing", Document.getInstance().getCurrentFrameworkState());
		Document.getInstance().setCurrentFrameworkState(FrameworkStatus.FrameworkState.processing);
		lastStep.run(process);
		setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );

		// After a run the button stays disabled until the combo's item listener enables it again
		// on a new selection.
		runSubsequentProcessButton.setEnabled( false );

		LOG.trace( "successful : {}", successful );

		return successful;
	}

	/**
	 * Initialize the GUI
	 *
	 * @param contentPanel
	 */
	protected void initGUI( final JPanel contentPanel ) {
		contentPanel.setLayout( new BorderLayout() );

		// The step name forms the message key prefix: a step name X gives step.X for the
		// description and step.X.usesubsequentprocess for the label below.
		descriptionPanel = new DescriptionPanel("step." + lastStep.getStepName().toString());

		subsequentProcessPanel = new JPanel();
		subsequentProcessPanel.setLayout( new GridBagLayout() );

		contentPanel.add( descriptionPanel, BorderLayout.PAGE_START );

		runSubsequentProcessButton = new IconButton("action.run.process" );
		runSubsequentProcessButton.setEnabled(false);
		// The button hands the current combo selection to the step as it is, whereas startProcess
		// maps the no-follow-up entry to null.
		runSubsequentProcessButton.addActionListener(event -> lastStep.callSubsequentProcess((SubsequentProcess)subsequentProcessCombobox.getSelectedItem()));

		AccessibleJLabel subsequentProcessLabel = new AccessibleJLabel( Messages.getString("step."
				+ lastStep.getStepName().toString() + ".usesubsequentprocess" ) );
		subsequentProcessCombobox = new JComboBox<SubsequentProcess>();
		subsequentProcessLabel.setLabelFor( subsequentProcessCombobox );
		// The combo is filled before the item listener below is attached, so selections made while
		// filling it do not trigger that listener.
		initSubsequentCombo();

		final LicenceTyp subsequentProcessLT = Document.getInstance().getProductFunctions().enableGeneralActionsSettingsSubsequentProcess();

		// The chooser row is only laid out when the licence makes it visible and the config may be
		// saved; otherwise subsequentProcessPanel stays empty but is still added at the bottom.
		if( subsequentProcessLT.isVisible() && (Document.getInstance().isSaveConfig() == true) ){
			// A visible but non-editable licence shows the chooser read-only.
			if (!subsequentProcessLT.isEditable()) {
				subsequentProcessCombobox.setEnabled(false);
				runSubsequentProcessButton.setEnabled(false);
			}
			final Insets insets = new Insets( 0, 0, 0, 0 );

			// Label alone in row 0; in row 1 the combo spans columns 0 to 3 with weight 4 and the
			// button sits in column 4 with weight 1, so the combo takes most of the extra width.
			subsequentProcessPanel.add( subsequentProcessLabel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0 ) );
			subsequentProcessPanel.add( subsequentProcessCombobox, new GridBagConstraints( 0, 1, 4, 1, 4.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
			subsequentProcessPanel.add( runSubsequentProcessButton, new GridBagConstraints( 4, 1, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0 ) );
		}

		// Each selection change enables the run button only for a real follow-up and stores the
		// selection in the step; the no-follow-up entry is stored as well, just with the button
		// disabled.
		subsequentProcessCombobox.addItemListener(e -> {
			Object obj = subsequentProcessCombobox.getSelectedItem();
			if( obj instanceof SubsequentProcess ){
				// Prüfen ob "keinen Folgeprozess" gewählt wurde
				if( (obj instanceof ProcessSubsequentProcess) &&
						((ProcessSubsequentProcess)obj).getProcessName().equals( RootProcessName.getInstance() ) ){

					runSubsequentProcessButton.setEnabled( false );
				} else {
					runSubsequentProcessButton.setEnabled( Document.getInstance().getProductFunctions().enableGeneralActionsSettingsSubsequentProcess().isEditable() &&
							!lastStep.workingListContainError() );
				}
				lastStep.setSubsequentProcess( (SubsequentProcess)obj );
			}
		});

		contentPanel.add( subsequentProcessPanel, BorderLayout.SOUTH );

		// The factories choose the table and its mouse listener from the step's parent process.
		resultsTable = WorkingResultTableFactory.createWorkingResultTable(this.lastStep.getParent());
		resultsTableModel = (WorkingResultTableModelI) resultsTable.getModel();
		resultsTable.setModel(resultsTableModel);

		((JTable)resultsTable).addMouseListener(
				WorkingResultTableMouseListenerFactory.createWorkingResultTableMouseListener (this, lastStep.getParent().getProcessName()));


		final JScrollPane scrollPane = new JScrollPane((JTable)resultsTable);


		// Add ALT+ key binding to give table focus instead of scroll btn, but only when the scroll pane is visible
		String mnemonic = Messages.getResource("view.step.selectfiles.list.header.mnemonic");
		// Builds, for example, alt S from a mnemonic resource starting with S;
		// WHEN_IN_FOCUSED_WINDOW lets the key work from anywhere in the window, but only while the
		// scroll pane is part of it.
		KeyStroke ks = KeyStroke.getKeyStroke("alt " + mnemonic.charAt(0));
		scrollPane.getInputMap(WHEN_IN_FOCUSED_WINDOW ).put(ks, "selectTable");
		scrollPane.getActionMap().put("selectTable", new SetFocusOnTableAction());

		if (showResultTable) {
			contentPanel.add( scrollPane, BorderLayout.CENTER );
		}

		// This call must stay last, because stateChanged needs resultsTableModel and
		// subsequentProcessCombobox to exist; it fills the table and syncs the combo once.
		stateChanged( null );
	}

	private void initSubsequentCombo() {
		// All items are removed first, so a repeated call from configChanged does not duplicate
		// entries.
		subsequentProcessCombobox.removeAllItems();
		subsequentProcessCombobox.setRenderer(new SubseqentProcessCellRenderer());
		final List<SubsequentProcess> subsequentProcessList = Config.getInstance().getSubsequentProcessList();

		// Folgeprozesse zur Auswahl hinzufügen
		if( subsequentProcessList != null ){
			for( final SubsequentProcess process : subsequentProcessList ){
				// ausgwählten Prozess nur einmal vorhalten
				if( (process instanceof ProcessSubsequentProcess) && ((ProcessSubsequentProcess)process).getProcessName().equals( lastStep.getParent().getProcessName() ) ){
					continue;
				}
				subsequentProcessCombobox.addItem(process);
			}
		}

		// The step's default is selected only when non-null; otherwise the combo keeps the first
		// added entry, which JComboBox selects automatically.
		Object defaultSubsequentProcess = lastStep.getDefaultSubsequentProcess();
		if( defaultSubsequentProcess != null ){
			subsequentProcessCombobox.setSelectedItem( defaultSubsequentProcess );
		}
	}

	/**
	 * if the State change the WorkingResultTable shall refresh this times
	 */
	@Override
	public void stateChanged( final ChangeEvent event ) {
		LOG.trace( "" );
		updateWorkingResultTable();
		// Setting the selection fires the item listener when the selection changes, which writes
		// the same value back to the step and updates the run button.
		subsequentProcessCombobox.setSelectedItem(getWorkingStep().getSubsequentProcess());
	}
	/**
	 * update in Swing Thread
	 */
	private void updateWorkingResultTable() {
		// invokeLater lets progress events from any thread update the table on the event thread;
		// the results are read when the task runs, not when it is queued, so several queued
		// updates all show the latest list.
		SwingUtilities.invokeLater(() -> {
			List<WorkingResult> workingResults = lastStep.getWorkingResults();
			resultsTableModel.setDataVector(workingResults.toArray(new WorkingResult[0]));
			resultsTable.setColumnWidth();
		});
	}

	@Override
	public void handleProgressEvent(ProgressEvent event) {
		updateWorkingResultTable();
	}

	@Override
	public void configChanged() {
		initSubsequentCombo();
	}

	/**
	 * this method refresh the ResultTable
	 */
	public void refreshTable(int row) {
		// row indexes the model's data vector, and column 0 of that row must hold the
		// WorkingResult.
		final WorkingResultTableModelI model = (WorkingResultTableModelI) resultsTable.getModel();
		final Vector<?> data = (Vector<?>) model.getDataVector().get( row );
		final WorkingResult result = (WorkingResult) data.get( 0 );
		// Rows without a process file are only redrawn; a SignerException while marking the file
		// seen is reported with false as the second argument, and the redraw still happens.
		if(result.getProcessFile() != null) {
			try {
				result.getProcessFile().setSeen( true );
			} catch (SignerException e) {
				Document.getInstance().reportError(e, false);
			}
		}
		stateChanged( null );
	}

	/**
	 * Set focus on first editable ui element when displayed
	 */
	@Override
	public void setActive(boolean active) {
		LOG.trace("");
		if(active) {
			// The focus request is queued on the event thread, so it runs after the panel has been
			// displayed.
			SwingUtilities.invokeLater(() -> {
				if(focusTraversalPolicy != null){
					Component comp = focusTraversalPolicy.getDefaultComponent( WorkingStepView.this );
					if( comp != null ){
						comp.requestFocusInWindow();
					}
				}
			});
		}
	}

	/**
	 * Action for the ALT_key binding to change focus to the table
	 *
	 */
	private class SetFocusOnTableAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		@Override
		public void actionPerformed( final ActionEvent event ) {
			((JTable)resultsTable).requestFocusInWindow();
		}
	}

	/**
	 * return the workingStep for follow-up processes
	 *
	 * @return Workingstep
	 */
	public WorkingStep getWorkingStep(){
		return lastStep;
	}
}
