/*
 * Runs the verify step over the working results held by the shared Document, one file at a time.
 * When reports go to one special folder that cannot be written, every result is marked with the
 * write error and the step finishes at once. Otherwise each file has its source checked and is
 * asked whether its protocol can go to the target folder. It is then verified with VerifyFunction,
 * and the result is recorded as an ErrorObject on the working result. An aborting error or a
 * cancel answer switches the loop to marking the remaining files ABORTED. Both paths end in
 * finished, which shows the summary, runs the optional subsequent process, notifies listeners and
 * tells the parent the step is done.
 */
package de.dalrefen.ecard.client.verify.control.step;

import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.ErrorObject;
import de.dalrefen.ecard.client.model.licence.Licence;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.ecard.client.verify.VerifyFunction;
import de.dalrefen.ecard.client.verify.gui.step.VerifyView;
import de.dalrefen.ecard.client.verify.model.formular.process.VerifyProcessFormular;
import de.drariren.csl.ECardProgressListener;
import de.drariren.csl.VerifyProtocolType;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Relies on the inherited fields form, lastRepeat, fullRepeat, state, parent and viewPanel, which
 * this class reads or sets but does not declare.
 */
public class Verify extends WorkingStep {

    private static final Logger LOG = LogManager.getLogger(Verify.class);

    public Verify() {
        super(StepFactory.StepName.verify);
        LOG.info("");
    }

    public void setJComponent() {
        viewPanel = new VerifyView(this);
    }

    @Override
    public void setDefaults(XMLProperties propertiesForNode) {
        // Listeners are notified only after the superclass has handled the properties, and they
        // receive the same properties object.
        super.setDefaults(propertiesForNode);

        // Notify listeners about the default values:
        notifyAllStateChangeListener(null, propertiesForNode);
    }

    public void run(SubsequentProcess process) {
        LOG.info("");

        // Reset:
        reset();
        // The inherited form must be a VerifyProcessFormular for this step; any other type throws
        // ClassCastException here.
        VerifyProcessFormular verifyForm = (VerifyProcessFormular) form;

        // The working results are built before the folder check because a failed check marks each
        // of them with the write error.
        buildWorkingResult();
        Document documentInstance = Document.getInstance();
        // If the report folder cannot be written, no file is verified: finished runs with
        // cancelled set and every result counted as an error, so 3 files give errorCounter 3.
        if (!canMoveToTargetFolder(verifyForm)) {
            this.finished(process, true, documentInstance.getWorkingResults().size());
            return;
        }
        // Validierung durchführen: 
        String protocolSuffix = VerifyFunction.getProtocolSuffix(this);
        VerifyProtocolType protocolType = VerifyFunction.getProtocolType(this);
        // Paired with the progress notice in finished, which is sent on both the early exit and
        // the normal path.
        documentInstance.notifyProgressListeners(ECardProgressListener.ProgressType.CALCULATE_HASH_FOR_VERIFICATION, -1);
        List<WorkingResult> workingResultList
                = documentInstance.getWorkingResults();
        // Counts files that failed the source check, were skipped or cancelled at the folder
        // prompt, or threw during verification; a response that checkResult maps to UNKNOWN sets
        // the error object but is not counted.
        int errorCounter = 0;
        // Once this is true, each remaining file is only marked ABORTED and reported as cancelled,
        // and it is not added to errorCounter.
        boolean cancelled = false;
        for (WorkingResult workingResult : workingResultList) {
            // Reset last Error
            documentInstance.resetLastErrorObject();

            // Test if the canceled flag was set
            if (cancelled) {
                workingResult.setCurrentState(WorkingResult.Status.ABORTED);
                documentInstance.reportError(ErrorCode.FILE_CANCELLED, false,
                        new Object[]{workingResult.getSourceFile()});
                continue;
            }

            // Check the source file before processing
            if (!checkSourceFileBeforeProcess(workingResult, verifyForm.getVerifyReportTargetFolderType())) {
                // The abortError flag of the error just reported decides whether the remaining
                // files are cancelled.
                cancelled = documentInstance.getLastReportedErrorObject().abortError();
                ++errorCounter;
                continue;
            }

            // Asks whether the protocol, named after the source file with protocolSuffix appended,
            // can be placed in the target folder; a CANCEL, SKIP or SKIP_ALL answer has already
            // marked this file ABORTED.
            final Repeat currentRepeat = canMoveToTargetFolder(verifyForm, workingResult, protocolSuffix);
            if (Repeat.CANCEL == lastRepeat) {
                cancelled = true;
                ++errorCounter;
                continue;
            }
            // A skipped file counts as an error but does not stop the loop.
            if (Repeat.SKIP.equals(currentRepeat) || Repeat.SKIP_ALL.equals(currentRepeat)) {
                ++errorCounter;
                continue;
            }
            try {
                // checkResult reads the response the working result holds once verify returns.
                VerifyFunction.verify(verifyForm, workingResult, protocolType);
                ErrorCode errorCode = checkResult(workingResult.getValidateResponse());
                setResult(workingResult, errorCode);
            } catch (Exception ex) {
                ++errorCounter;
                LOG.error(ex, ex);
                // Create special Error Object:
                ErrorCode errorCode = ErrorCode.UNKNOWN;
                setResult(workingResult, errorCode);

                // Fehler melden
                documentInstance.reportError(errorCode, true, new Object[]{ex.toString()});
                workingResult.setCurrentState(WorkingResult.Status.ERROR);
                cancelled = documentInstance.getLastReportedErrorObject().abortError();
            }
        }
        finished(process, cancelled, errorCounter);
    }

    /**
     * Builds a fresh error object whose message is the code's description pattern with the source
     * file's absolute path as argument {0}; it replaces the result's error object even when the
     * code is OK.
     */
    private void setResult(final WorkingResult workingResult, final ErrorCode errorCode) {
        // Create special Error Object:
        ErrorObject errorObject = new ErrorObject();
        errorObject.setErrorCode(errorCode);
        errorObject.setErrorMessage(MessageFormat.format(errorObject.getErrorCode()
                .getDescription(), workingResult.getSourceFile()
                .getAbsolutePath()));

        // Error Object für aktuelles WorkingResult setzen
        workingResult.setErrorObject(errorObject);
    }

    /**
     * Only checks that a response and its overall result exist; the content of the overall result
     * is not inspected, so any response with one yields OK.
     */
    private ErrorCode checkResult(final ValidateResponse response) {
        if (response == null) {
            return ErrorCode.UNKNOWN;
        }
        CumulatedValidationResult result = response.getOverallResult(true);
        if (result == null) {
            return ErrorCode.UNKNOWN;
        }
        return ErrorCode.OK;
    }

    /**
     * Clears the stored repeat answers and the last error before a new run starts.
     */
    private void reset() {
        // Reset:
        lastRepeat = null;
        fullRepeat = null;

        // reset last error code:
        Document.getInstance().resetLastErrorObject();
    }

    /**
     * Shared end of the early exit and the normal loop; the progress notice is sent first, then
     * the finish dialog with the cancel flag and error count.
     */
    private void finished(SubsequentProcess process, boolean cancelled, int errorCounter) {
        Document documentInstance = Document.getInstance();
        List<WorkingResult> workingResultList = documentInstance.getWorkingResults();
        documentInstance.notifyProgressListeners(ECardProgressListener.ProgressType.CALCULATE_HASH_FOR_VERIFICATION, 1);
        // Verarbeitung beenden: 
        displayFinishDialog(cancelled, errorCounter);

        // subsequent process:
        state = WorkingState.CALLING_SUBSEQUENT_PROCESS;
        // state stays CALLING_SUBSEQUENT_PROCESS while the subsequent process runs and becomes
        // FINISHED afterwards, also when process is null.
        if (process != null) {
            super.callSubsequentProcess(process);
        }
        state = WorkingState.FINISHED;
        notifyProgressListener(null, workingResultList);
        notifyAllStateChangeListener(null, workingResultList);
        LOG.info("Validieren beenden.");
        // The parent is told last, after the listeners have seen the FINISHED state.
        parent.isFinished(true);
    }

    /**
     * Only the oneSpecial target folder type needs a write check; the other types return true
     * without touching the file system.
     */
    private boolean canMoveToTargetFolder(VerifyProcessFormular verifyFormular) {
        // Wenn Documente in andere Ordner geschoben werden sollen, 
        // wird geschaut ob die schreibrechte vorhanden sind:
        if (verifyFormular.getVerifyReportTargetFolderType() != TargetFolderType.oneSpecial) {
            return true;
        }

        if (Utils.canWrite(verifyFormular.getVerifyReportTargetFolder())) {
            return true;
        }

        LOG.trace("");
        // Cannot Write
        Document documentInstance = Document.getInstance();
        documentInstance.reportError(ErrorCode.CANNOT_WRITE_TO_FOLDER, false,
                new Object[]{verifyFormular.getVerifyReportTargetFolder()});
        List<WorkingResult> workingResultList
                = documentInstance.getWorkingResults();
        // Every working result gets the same write error object and the ERROR state, since no file
        // can be handled.
        for (WorkingResult workingResult : workingResultList) {
            workingResult.setErrorObject(documentInstance.getLastReportedErrorObject());
            workingResult.setCurrentState(WorkingResult.Status.ERROR);
        }
        return false;
    }

    private Repeat canMoveToTargetFolder(VerifyProcessFormular verifyFormular, WorkingResult workingResult,
            String protocolSuffix) {
        Document documentInstance = Document.getInstance();
        final Repeat currentRepeat = canMoveDocumentsToTargetFolder(
                verifyFormular.getVerifyReportTargetFolderType(),
                verifyFormular.getVerifyReportTargetFolder(),
                verifyFormular.getLocalCopyFolder(), workingResult.getSourceFile(),
                workingResult.getSourceFile() + protocolSuffix, false, true, false);

        // Update current workingResult:
        if ((Repeat.CANCEL == currentRepeat) || (Repeat.SKIP == currentRepeat) || (Repeat.SKIP_ALL == currentRepeat)) {
            workingResult.setCurrentState(WorkingResult.Status.ABORTED);
            documentInstance.reportError(ErrorCode.FILE_CANCELLED, false, new Object[]{workingResult.getSourceFile()});
        }
        return currentRepeat;
    }

    /**
     * Looks up the subsequent process configured under the parent's subsequent process UID.
     */
    public SubsequentProcess getDefaultSubsequentProcess() {
        return Config.getInstance().getSubsequentProcess(parent.getSubsequentProcessUID());
    }

    /**
     * Enables two licence keys by default: the step's own key and the subsequent process settings
     * key.
     */
    public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
        HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<>();
        processLicenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
        processLicenceTypes.put(Licence.Keys.general_actions_settings_subsequentprocess.toString(),
                LicenceTyp.enable);
        return processLicenceTypes;
    }
}
