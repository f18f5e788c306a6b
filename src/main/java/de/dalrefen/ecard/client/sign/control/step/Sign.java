/*
 * Signs the working files held by the shared Document with one key chosen in the sign form, as one
 * step of a larger workflow. run first checks how many files were viewed, whether the target
 * folder can be written and whether the certificate is valid. It then loops over the working
 * results, inside one card transaction when the key is card-based. For each row it derives the
 * result name, asks whether the target may be written, and calls sign, which builds the signer
 * options (with an optional remote timestamp) and hands them to signPDF, signXML or signCMS.
 * Failures become error codes and row states. Afterwards the finish dialog, any subsequent process
 * and optional deletion of sources run in that order.
 */
package de.dalrefen.ecard.client.sign.control.step;

import de.dalrefen.algorithm_identifier.AlgorithmService;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.control.step.WorkingResult;
import de.dalrefen.ecard.client.control.step.working.ResultInput;
import de.dalrefen.ecard.client.control.step.working.WorkingStep;
import de.dalrefen.ecard.client.gui.dialog.ConnectServerWaitWindow;
import de.dalrefen.ecard.client.gui.dialog.ErrorDialog;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.DetachableFile;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.SubsequentProcess;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.XMLSignatureType;
import de.dalrefen.ecard.client.model.error.ErrorCode;
import de.dalrefen.ecard.client.model.error.FileExistException;
import de.dalrefen.ecard.client.model.error.FileInUseException;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.formular.FormularChangedEvent;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.model.keyprovider.SignServiceInterface;
import de.dalrefen.ecard.client.model.keyprovider.SignServiceKey;
import de.dalrefen.ecard.client.model.licence.Licence;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.SignFunction;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf.AdvancedPDFDialog;
import de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf.PdfUtils;
import de.dalrefen.ecard.client.sign.gui.step.SignView;
import de.dalrefen.ecard.client.sign.model.formular.process.SignProcessFormular;
import de.dalrefen.ecard.client.sign.model.formular.process.impl.SignFormular;
import de.dalrefen.ecard.client.sign.template.SignatureFieldTemplate;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.gov2.jca_provider.OCFPrivateKey;
import de.dalrefen.gov2.jca_provider.SignatureNotYetInitializedException;
import de.dalrefen.gov2.jca_provider.SignaturePINInputCancelledException;
import de.dalrefen.gov2.jca_provider.SignaturePinRelatedException;
import de.dalrefen.gov2.jca_provider.SignatureRetryCounterExpiredException;
import de.dalrefen.gov2.jca_provider.SignatureWrongPINException;
import de.drariren.csc.authentication.keycloak.client.KeycloakAuthClient;
import de.drariren.csc.tsp.service.client.AuthenticatedTimestampServiceClient;
import de.drariren.csc.tsp.service.client.TSPResponseData;
import de.drariren.csl.ECardProgressListener;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.pdf.sign.PDFSignMessageCode;
import de.drariren.csl.pdf.sign.PDFSigningPrepareException;
import de.drariren.csl.pdf.sign.PDFVisualSignatureDetails;
import de.drariren.csl.pdf.sign.impl.PDFSignOptionsImpl;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.PDFMetaData;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.Page;
import de.drariren.csl.server.AuthService;
import de.drariren.csl.server.TimestampService;
import de.drariren.csl.transport.HttpClient;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.jcebase.XMLOIDJCEAlgorithmMapper;
import de.drariren.csl.uom.res.PrivateKeyResource;
import de.drariren.csl.uom.res.ResourceAreaType;
import de.drariren.csl.uom.res.TimestampServiceResource;
import de.drariren.csl.uom.res.TimestampServiceResourceReference;
import de.drariren.csl.uom.sign.ades.AdESSignCreationPolicy;
import de.drariren.csl.uom.sign.impl.SignOptionsBuilder;
import de.drariren.csl.uom.sign.impl.SignerInfoBuilder;
import de.drariren.csl.uom.sign.props.CertifiedRole;
import de.drariren.csl.uom.sign.props.SignatureTimestamp;
import de.drariren.csl.uom.sign.props.SignerRole;
import de.drariren.csl.uom.sign.props.SigningCertificate;
import de.drariren.csl.uom.sign.props.SigningTime;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.authorization.client.util.HttpResponseException;

/**
 * Implementiert die Funktionen zum eigentlichen Signieren von Dokumenten.
 *
 */
public class Sign extends WorkingStep {

    /**
     * Logger.
     */
    private static final Logger LOG = LogManager.getLogger(Sign.class);

    /**
     * Registers the step under the sign step name, which formularChanged later adds to each
     * forwarded event.
     */
    public Sign() {
        super(StepFactory.StepName.sign);
    }

    /**
     * Creates the view bound to this step; viewPanel is also the parent of the timestamp error
     * dialog, so it must exist before a timestamped signing runs.
     */
    public void setJComponent() {
        viewPanel = new SignView(this);
    }

    @Override
    public void setDefaults(XMLProperties propertiesForNode) {
        // The base class applies the properties first, so listeners notified on the next line see
        // the loaded defaults.
        super.setDefaults(propertiesForNode);
        notifyAllStateChangeListener(null, propertiesForNode);
    }

    /**
     * Holds the value returned by the card service's beginTransaction, which is handed back to
     * endTransaction; it is reset after each end so a later run does not reuse it.
     */
    private boolean transactionStarted = false;

    /**
     * Startet eine Kartentransaktion, falls der Schlüssel auf einer Smartcard liegt.
     */
    private void beginTransaction(KeyProvider keyProvider) {
        // Only OCFPrivateKey keys expose a card service; a null provider or any other key type
        // leaves transactionStarted false and starts nothing.
        if (keyProvider != null && keyProvider.getKey() instanceof OCFPrivateKey) {
            transactionStarted = ((OCFPrivateKey)keyProvider.getKey()).getCardService().beginTransaction();
        }
    }

    /**
     * Counterpart of beginTransaction, called from the finally block of run so the transaction is
     * ended even when signing throws; the flag is cleared in its own finally even if ending fails.
     */
    private void endTransaction(KeyProvider keyProvider) {
        if (keyProvider != null && keyProvider.getKey() instanceof OCFPrivateKey) {
            try {
                ((OCFPrivateKey)keyProvider.getKey()).getCardService().endTransaction(transactionStarted);
            } finally {
                transactionStarted = false;
            }
        }
    }

    /**
     * Hauptskontrollschleife.
     *
     * Signiert die Arbeitsdateien mit den gewählten Parametern.
     *
     */
    public void run(SubsequentProcess process) {
        // Runs one whole batch. The early exits before the card transaction go through finished or
        // isFinished(false), and the main path ends the transaction in finally.
        LOG.info("------- Start Signieren ... -------");
        // Clears the repeat answers and the last error, so a SKIP_ALL or CANCEL chosen in an
        // earlier run does not carry into this one.
        reset();
        buildWorkingResult();

        // Too few viewed files stops the step with isFinished(false), unlike the later early
        // exits, which go through finished and report the step as finished.
        if (!checkedViewedFiles()) {
            parent.isFinished(false);
            return;
        }

        final Document documentInstance = Document.getInstance();

        SignFormular signFormular = (SignFormular) form;
        // Checks a fixed target folder once, before any signing; on failure every row is already
        // marked ERROR, and finished gets the row count as its error count.
        if (!canMoveToTargetFolder(signFormular)) {
            finished(process, documentInstance.getWorkingResults().size());
            return;
        }
        List<KeyProvider> keyProviderList = signFormular.getKeyProvider(KeyUsage.SIGN);
        // Only the first provider for the SIGN usage is used, and it signs every document of the
        // batch.
        KeyProvider keyProvider = keyProviderList.get(0);

        // A certificate that is expired or not yet valid ends the run before the card transaction
        // starts; isExpired has already reported the error.
        if (isExpired(keyProvider)) {
            finished(process, documentInstance.getWorkingResults().size());
            return;
        }

        // Kartentransaktion über die gesamte Signierschleife halten
        beginTransaction(keyProvider);
        try {
            // Progress is sent with -1 here, while finished sends 1 on its aborted path.
            documentInstance.notifyProgressListeners(ECardProgressListener.ProgressType.CALCULATE_HASH_FOR_SIGNATURE,
                    -1);
            List<WorkingResult> workingResultList = documentInstance.getWorkingResults();
            // errorCounter feeds the finish dialog; once cancelled turns true it stays true, and
            // every later row is marked ABORTED with a FILE_CANCELLED report instead of being
            // signed.
            int errorCounter = 0;
            boolean cancelled = false;

            // Paired with removeBlockRequest after the loop, so the block request spans the whole
            // signing loop.
            signFormular.addBlockRequest();

            // The size is read again on each pass, and the loop index may be stepped back further
            // down so that the same row is signed again after a wrong PIN.
            for (int i = 0; workingResultList != null && i < workingResultList.size(); i++) {
                // The last error is cleared for each row, so abortError below reads only the error
                // reported for this row.
                documentInstance.resetLastErrorObject();

                WorkingResult workingResult = workingResultList.get(i);
                if (cancelled) {
                    documentInstance.reportError(ErrorCode.FILE_CANCELLED, false,
                            new Object[] {workingResult.getSourceFile()});
                    workingResult.setCurrentState(WorkingResult.Status.ABORTED);
                } else if (!checkSourceFileBeforeProcess(workingResult, signFormular.getTargetFolderType())) {
                    // The row failed its source check; whether the rest of the batch is cancelled
                    // is decided by the reported error object's abortError.
                    cancelled = documentInstance.getLastReportedErrorObject().abortError();
                    errorCounter++;
                } else {
                    workingResult.setCurrentState(WorkingResult.Status.WORKING);
                    // The result name is built before the folder check because that check tests
                    // the final file name in the target folder.
                    String resultFileName = getResultFileName(signFormular, workingResult);
                    // The helper has already marked SKIP, SKIP_ALL and CANCEL rows ABORTED and
                    // reported them; here SKIP and SKIP_ALL only count as errors and the loop
                    // moves on.
                    Repeat currentRepeat = canMoveToTargetFolder(signFormular, workingResult, resultFileName);
                    if (WorkingStep.Repeat.CANCEL == lastRepeat) {
                        cancelled = true;
                        errorCounter++;
                    } else if (WorkingStep.Repeat.SKIP.equals(currentRepeat)
                            || WorkingStep.Repeat.SKIP_ALL.equals(currentRepeat)) {
                        errorCounter++;
                    } else {
                        try {
                            SignerRole signerRole = null;
                            List<CertifiedRole> certifiedRoleList = new ArrayList<>();

                            if (!certifiedRoleList.isEmpty()) {
                                signerRole = new SignerRole(true, certifiedRoleList.toArray(new CertifiedRole[]{}));
                            }

                            // sign can leave the row in state ERROR without throwing, and such
                            // rows still count toward errorCounter.
                            sign(signFormular, workingResult, resultFileName, keyProvider, signerRole);
                            if (workingResult.getCurrentState().equals(WorkingResult.Status.ERROR)) {
                                // set from sign methods - need to be visible as error
                                errorCounter++;
                            }
                            notifyProgressListener(null, workingResultList);
                        } catch (IOException ex) {
                            // Partial result files are dropped, so deleteOriginalFiles later finds
                            // no output for this row and keeps its source.
                            LOG.error(ex, ex);
                            workingResult.getResult().clear();
                            workingResult.setCurrentState(WorkingResult.Status.ERROR);
                            errorCounter++;
                        } catch (CoreException ex) {
                            LOG.debug(ex);
                            // Encryption is first detected from the exception message, matching
                            // two fixed phrasings literally.
                            if (ex.getMessage().contains("document encrypted")
                                    || ex.getMessage().contains("document is encrypted")) {
                                LOG.trace("");
                                workingResult.setCurrentState(WorkingResult.Status.ERROR);
                                documentInstance.reportError(ErrorCode.PDF_ENCRYPTED, false,
                                        new Object[] {workingResult.getSourceFile()});
                            } else {
                                // The encryption check reads the file of the current row. An
                                // unencrypted file falls through to the generic error mapping.
                                if (ex instanceof PDFSigningPrepareException) {
                                    // Only a PDFSigningPrepareException leads to a direct
                                    // encryption test of the source file; any other CoreException
                                    // goes straight to the generic mapping in reportError.
                                    File sourceFile = workingResult.getSourceFile().getAbsoluteFile();
                                    if (Utils.isEncrypted(sourceFile)) {
                                        LOG.debug("Utils: is encrypted: {}", sourceFile);
                                        workingResult.setCurrentState(WorkingResult.Status.ERROR);
                                        documentInstance.reportError(ErrorCode.PDF_ENCRYPTED, false,
                                                new Object[] {workingResult.getSourceFile()});
                                    } else {
                                        reportError(ex);
                                    }
                                } else {
                                    reportError(ex);
                                }
                            }
                            workingResult.getResult().clear();

                            // The PIN cause is looked up again, separately from the error reported
                            // above, because it alone decides how the batch continues.
                            SignaturePinRelatedException spre = extractPinException(ex);
                            if (spre != null) {
                                // Only wrong-PIN and cancelled-PIN causes change the flow. Other
                                // PIN-related causes, such as an exhausted retry counter, fail this
                                // document, and the loop moves on to the next document.
                                if (spre instanceof SignatureWrongPINException) {
                                    // dasselbe Dokument erneut signieren
                                    i--;
                                } else if (spre instanceof SignaturePINInputCancelledException) {
                                    // A cancelled PIN entry aborts this row and, through
                                    // cancelled, every later row, without raising errorCounter.
                                    cancelled = true;
                                    workingResult.setCurrentState(WorkingResult.Status.ABORTED);
                                } else {
                                    // For example an exhausted retry counter: this row fails and
                                    // counts as an error, and the loop continues with the next
                                    // row.
                                    workingResult.setCurrentState(WorkingResult.Status.ERROR);
                                    errorCounter++;
                                }
                            } else {
                                // A CoreException with no PIN cause anywhere in its chain also
                                // sets cancelled, so the first such failure aborts all remaining
                                // rows; this row counts as an error.
                                cancelled = true;
                                workingResult.setCurrentState(WorkingResult.Status.ABORTED);
                                errorCounter++;
                            }
                        } catch (FileInUseException | FileExistException ex) {
                            // An existing or locked target aborts only this row; the batch goes on
                            // with the next one.
                            LOG.error(ex, ex);
                            workingResult.getResult().clear();
                            workingResult.setCurrentState(WorkingResult.Status.ABORTED);
                            errorCounter++;
                        } finally {
                            // Runs for every outcome, including the wrong-PIN retry, so progress
                            // is published and the row error cleared before the next pass.
                            notifyProgressListener(null, workingResult);
                            documentInstance.resetLastErrorObject();
                        }
                    }
                }
            }

            signFormular.removeBlockRequest();

            // The dialog's text depends on whether the batch was cancelled and on how many rows
            // failed or were skipped.
            displayFinishDialog(cancelled, errorCounter);

            // The subsequent process runs before source deletion, so the original files still
            // exist while it runs; the state becomes FINISHED only after both.
            state = WorkingStep.WorkingState.CALLING_SUBSEQUENT_PROCESS;
            if (process != null) {
                super.callSubsequentProcess(process);
            }
            deleteOriginalFiles(workingResultList, cancelled);
            state = WorkingStep.WorkingState.FINISHED;
            notifyProgressListener(null, workingResultList);
            notifyAllStateChangeListener(null, workingResultList);
            parent.isFinished(true);
        } finally {
            // Ends the card transaction on every path out of the loop, including exceptions thrown
            // from it.
            endTransaction(keyProvider);
        }
    }

    /**
     * The first result file of a row is the signed output, because every sign method adds it
     * before any copy. A source is deleted only when that output lies in a different folder, so
     * signing into the source folder keeps the original. Rows with no results, such as failed
     * ones, are skipped.
     */
    private void deleteOriginalFiles(List<WorkingResult> workingResultList, boolean cancelled) {
        LOG.trace("----");
        // Returns early only when the batch was cancelled and deletion is off. With cancelled
        // false and deletion off, the next check returns instead.
        if (checkDeleteConditions(cancelled)) {
            return;
        }

        SignConfig config = (SignConfig)parent.getConfig();
        if (!config.useDeleteSource()) {
            return;
        }
        LOG.trace("");
        for (WorkingResult workingResult : workingResultList) {
            DetachableFile sourceFile = workingResult.getSourceFile();
            LOG.debug("source file to delete : {}", sourceFile);
            List<File> result = workingResult.getResult();
            // Error paths clear the result list, so a failed row lands here and its source is left
            // alone.
            if ((result == null) || result.isEmpty()) {
                continue;
            }
            File targetFile = result.get(0);
            if (sourceFile != null && targetFile != null) {
                // Compares parent paths as strings; the same folder reached through different path
                // spellings counts as different.
                if (!targetFile.getParent().equals(sourceFile.getParent())) {
                    LOG.debug("target file: {}", targetFile);
                    if (!sourceFile.delete()) {
                        LOG.debug("could not delete file: {}", sourceFile);
                    } else {
                        LOG.info("source file deleted : {}", sourceFile);
                        LOG.info("");
                    }
                } else {
                    LOG.info("Quel- und Zielverzeichnis sind gleich : {}", targetFile.getParent());
                    LOG.info("... Queldateien werden nicht gelöscht.");
                }
            }
        }
    }

    private boolean checkDeleteConditions(boolean cancelled) {
        final SignConfig config = (SignConfig)parent.getConfig();
        // Example: cancelled true and useDeleteSource true gives false, so a cancelled batch still
        // deletes the sources of rows that produced output.
        return (cancelled && !config.useDeleteSource());
    }

    /**
     * Maps a CoreException to one error code, defaulting to UNKNOWN. PIN causes take precedence,
     * then the PDF visual-signature space code, then a detached-content mismatch recognised by the
     * exact message of an IllegalArgumentException cause.
     */
    private void reportError(final CoreException ex) {
        ErrorCode errorCode = ErrorCode.UNKNOWN;
        SignaturePinRelatedException spre = extractPinException(ex);
        if (spre != null) {
            if (spre instanceof SignaturePINInputCancelledException) {
                errorCode = ErrorCode.PIN_INPUT_CANCEL;
            } else if (spre instanceof SignatureWrongPINException) {
                errorCode = ErrorCode.INVALID_PIN;
            } else if (spre instanceof SignatureRetryCounterExpiredException) {
                errorCode = ErrorCode.TOO_MANY_WRONG_PINS;
            } else if (spre instanceof SignatureNotYetInitializedException) {
                // A PIN-related cause of any other subtype keeps UNKNOWN.
                errorCode = ErrorCode.CARD_NOT_YET_INITIALIZED;      
            }
        } else if (ex instanceof PDFSigningPrepareException && ((PDFSigningPrepareException) ex).getMessageCode() == PDFSignMessageCode.PDF_NOT_ENOUGH_SPACE_FOR_VIS_SIG) {
            errorCode = ErrorCode.PDF_SIGNATURE_VISUALISATION_TOO_BIG;
        } else if (ex.getCause() instanceof IllegalArgumentException
                && ex.getCause().getMessage().equals("illegal content document not matching to detached signature document")) {
            errorCode = ErrorCode.CMS_MULTIPLE_DETACHED_CONTENT_SIGNATURE_MISMATCH;
        }
        // The message argument is an empty string, so the reported error names no file.
        Document.getInstance().reportError(errorCode, false, new Object[] {""});
    }

    /**
     * Walks the cause chain starting at the cause of ce, so ce itself is never tested, and returns
     * the first PIN-related cause it meets, or null.
     */
    private SignaturePinRelatedException extractPinException(final CoreException ce) {
        Throwable e = ce;
        while ((e = e.getCause()) != null) {
            if (e instanceof SignaturePinRelatedException) {
                return (SignaturePinRelatedException) e;
            }
        }
        return null;
    }

    /**
     * Prüft die Gültigkeit des Zertifikats und meldet ggf. den Fehler.
     *
     * @param keyProvider der zu prüfende Schlüssel
     * @return true, wenn das Zertifikat abgelaufen oder noch nicht gültig ist
     */
    private boolean isExpired(KeyProvider keyProvider) {
        // checkValidity tests the certificate against the current time. Both failures report the
        // error with the display name of the selected alias and return true, which makes run stop
        // before signing.
        final Document documentInstance = Document.getInstance();
        try {
            keyProvider.getCertificate().checkValidity();
            return false;
        } catch (CertificateExpiredException ex) {
            String displayName = keyProvider.getDisplayName(keyProvider.getSelectedAlias());
            LOG.debug("{} {}: {}", ErrorCode.KEY_EXPIRED, ErrorCode.KEY_EXPIRED.getReturnCode(),
                    keyProvider.getSelectedAlias());
            documentInstance.reportError(ErrorCode.KEY_EXPIRED, false, new Object[] {displayName});
            return true;
        } catch (CertificateNotYetValidException e) {
            String displayName = keyProvider.getDisplayName(keyProvider.getSelectedAlias());
            LOG.debug("{} {}: {}", ErrorCode.KEY_NOT_YET_VALID, ErrorCode.KEY_NOT_YET_VALID.getReturnCode(),
                    keyProvider.getSelectedAlias());
            documentInstance.reportError(ErrorCode.KEY_NOT_YET_VALID, false, new Object[] {displayName});
            return true;
        }
    }

    /**
     * Führt die XML-Signatur aus.
     *
     * @param signFormular
     * @param workingResult
     * @param resultFileName
     * @param sob
     * @throws FileExistException
     * @throws IOException
     * @throws FileInUseException
     * @throws CoreException
     */
    private void signXML(SignFormular signFormular,
                         WorkingResult workingResult,
                         String resultFileName,
                         SignOptionsBuilder sob)
            throws FileExistException, IOException, FileInUseException, CoreException {
        DetachableFile sourceFile = workingResult.getSourceFile();
        LOG.info(resultFileName);
        // The signed file is first written to the temp folder; the moved copy, not the temp file,
        // is recorded as the result.
        File signedFile = SignFunction.getInstance().signXML(getTempFolder(), sourceFile, resultFileName, sob);
        File resultFile = moveResultDocumentToTargetFolder(signFormular, sourceFile, signedFile,
                true, false, false);
        workingResult.addResultFile(resultFile);
        // A copy of the unsigned source is added as a second result only when copyOriginalDocument
        // returns one; deleteOriginalFiles reads only the first result.
        File copyOriginalDocument = copyOriginalDocument(signFormular, workingResult.getSourceFile());
        if (copyOriginalDocument != null) {
            workingResult.addResultFile(copyOriginalDocument);
        }
        workingResult.setCurrentState(WorkingResult.Status.FINISHED);
    }

    /**
     * Collects the partial names of fields in the given PDF that hold no signature yet. A load
     * failure is logged and treated as no empty field. No field gives null, one field is returned
     * directly, and more than one opens the selection dialog.
     */
    private String getSelectedSignatureField(File signedFile) {
        LOG.trace("");
        ArrayList<String> signatureFields = new ArrayList<>();
        try (PDDocument pd = PDDocument.load(signedFile)) {
            for (PDSignatureField sf : pd.getSignatureFields()) {
                LOG.info("signature field: {} ({})", sf.getPartialName(), sf.getSignature() != null);
                if (sf.getSignature() == null) {
                    signatureFields.add(sf.getPartialName());
                }
            }
        } catch (IOException ex) {
            LOG.error("", ex);
        }
        if (signatureFields.isEmpty()) {
            LOG.trace("keine signaturfelder in pdf gefunden - neu anlegen.");
            return null;
        } else {
            LOG.info("signature field found");
            if (signatureFields.size() == 1) {
                LOG.info("one signature field found");
                return signatureFields.get(0);
            } else {
                // mehrere Felder, auswählen lassen
                return selectSignatureField(signedFile);
            }
        }
    }

    /**
     * synchronized because wait needs this object's monitor; the dialog is polled every 500 ms
     * until it is hidden, and the choice is then read back from SignConfig.
     */
    private synchronized String selectSignatureField(File file) {
        LOG.info("show select signature field dialog");
        SignConfig signConfig = (SignConfig)this.parent.getConfig();
        if (signConfig != null) {
            // A field chosen for an earlier file is not used for this one.
            signConfig.setSelectedSignatureField(null);
        }
        // The dialog is opened for the file being signed, and the loop below waits until it is
        // closed.
        AdvancedPDFDialog advancedPDFDialog = new AdvancedPDFDialog(getParent().getProcessName(), file);
        while (advancedPDFDialog.isVisible()) {
            try {
                this.wait(500);
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    LOG.debug(ex.getMessage());
                }
                // The interrupt flag is set again so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        // A missing config or no chosen field returns null, which signPDF treats like a PDF
        // without empty signature fields.
        if (signConfig == null || signConfig.getSelectedSignatureField() == null) {
            LOG.info("Signaturfeld-Auswahl abgebrochen.");
            return null;
        } else {
            LOG.trace("Signaturfeld ausgewählt.");

            return signConfig.getSelectedSignatureField().getFieldName();
        }
    }

    /**
     * Führt das Signieren mit zur Zeit einem Schlüssel und -Algorithmus durch.
     *
     * @param signFormular
     * @param workingResult
     * @param resultFileName
     * @param keyProvider der Schlüssel, der verwendet werden soll
     * @param signerRole optionales SignerRole-Property
     * @throws FileExistException
     * @throws IOException
     * @throws FileInUseException
     * @throws CoreException
     */
    private void sign(final SignFormular signFormular,
            final WorkingResult workingResult,
            final String resultFileName,
            final KeyProvider keyProvider,
            SignerRole signerRole)
            throws FileExistException, IOException, FileInUseException, CoreException {
        // The XML-inline decision is made before the algorithm is built because it also picks the
        // CVC-ECDSA variant below.
        XMLSignatureType xmlSignatureType = signFormular.getXMLSignatureType();
        boolean shouldCreateXMLInline = XMLSignatureType.xmlInline.equals(xmlSignatureType) &&
                workingResult.getSourceFile().getName().toLowerCase().endsWith(".xml");

        PrivateKeyResource keyResource = keyProvider.getPrivateKeyResourceImpl();
        AuthService authService = SignerValidationProcessor.getInstance().getAuthService();

        String algoIdSignature = keyProvider.getSignatureAlgorithm();

        // for the local smartcard we need to map the algorithm to support CVC-ECDSA
        // for the remote keys (SignService) this needs be the plain "native" signature algorithm
        if (!(keyProvider instanceof SignServiceInterface)) {
            // Example: a card key reporting SHA256withECDSA, used for an inline XML file, becomes
            // SHA256withCVC-ECDSA and is then mapped to its XML algorithm URI.
            algoIdSignature = XMLOIDJCEAlgorithmMapper.getMapper().mapJCEAlgorithmXML(getSignatureAlgorithm(
                    shouldCreateXMLInline, keyProvider.getSignatureAlgorithm()));
        }

        // The digest URI is found by mapping the XML signature URI back to a JCE name and asking
        // AlgorithmService for that signature's digest; it is used for the signing-certificate
        // property.
        String algoIdDigest = AlgorithmService.getSignatureForJCAName(
                XMLOIDJCEAlgorithmMapper.getMapper().mapXMLAlgorithmJCE(algoIdSignature)).getDigestAlgorithm().getURI();

        SignerInfoBuilder sib = new SignerInfoBuilder();
        sib.setSignatureAlgorithmURI(algoIdSignature);
        sib.setKey(keyResource);
        if (signerRole != null) {
            sib.addSignedProperty(signerRole);
        }

        // The signing-certificate property is added only when the key resource carries a
        // certificate.
        if (keyResource.getCertificate().certificate() != null) {
            SigningCertificate signingCertificate = new SigningCertificate();
            signingCertificate.setDigestAlgorithmURI(algoIdDigest);
            signingCertificate.addCertificate(keyResource.getCertificate().certificate());
            sib.addSignedProperty(signingCertificate);
        }

        sib.addSignedProperty(new SigningTime());
        SignOptionsBuilder sob = new SignOptionsBuilder();
        // Every signature uses the B-B creation policy; timestamping adds a separate unsigned
        // property when it is enabled.
        sob.setPolicy(AdESSignCreationPolicy.AdES_EN_B_B);
        sob.addSignerInfo(sib.build());
        // Boolean.TRUE.equals treats a null form value as false; without an AuthService no
        // timestamp is attached.
        if (Boolean.TRUE.equals(signFormular.createTimestamp()) && authService != null) {
            KeycloakDeployment keycloakDeployment = authService.getKeycloakDeployment();
            // wir müssen unseren eigenen HTTP-Client setzen
            SignServiceKey.KeycloakHttpClient kac =  new SignServiceKey.KeycloakHttpClient(SignerValidationProcessor.getInstance().getNewHttpClient());
            // The Keycloak deployment gets a client wrapping a new HTTP client from
            // SignerValidationProcessor.
            keycloakDeployment.setClient(kac);
            // Credentials are asked for only when no username is stored; requestTSP clears the
            // username after a failure, so the next document asks again.
            if (authService.getUsername() == null) {
                authService.requestUsernamePassword();
            }
            final KeycloakAuthClient keycloakAuthClient = new KeycloakAuthClient(keycloakDeployment, authService.getUsername(), authService.getPassword());
            setTimestamp(sob, sib, keycloakAuthClient);
        }

        PDFSignatureType pdfSignatureType = signFormular.getPDFSignatureType();
        // Dispatch order: inline PDF for .pdf files wins over inline XML for .xml files, and
        // everything else becomes a CMS signature.
        boolean shouldCreatePDFInline = PDFSignatureType.pdfInline.equals(pdfSignatureType) &&
                workingResult.getSourceFile().getName().toLowerCase().endsWith(".pdf");

        if (shouldCreatePDFInline) {
            signPDF(signFormular, workingResult, resultFileName, sob);
        } else if (shouldCreateXMLInline) {
            signXML(signFormular, workingResult, resultFileName, sob);
        } else {
            signCMS(signFormular, workingResult, sob);
        }
    }

    /**
     * Adds a signature-timestamp property to the signer and a remote timestamp resource to the
     * options; the resource is called later with the digest to be stamped. Either service missing
     * leaves the signature without a timestamp.
     */
    private void setTimestamp(SignOptionsBuilder sob, SignerInfoBuilder sib, final KeycloakAuthClient keycloakAuthClient) {
        AuthService authService = SignerValidationProcessor.getInstance().getAuthService();
        if (authService == null) {
            LOG.info("AuthService is null");
            return;
        }
        final TimestampService timestampService = SignerValidationProcessor.getInstance().getTimestampService();
        if (timestampService == null) {
            LOG.info("TimestampService is null");
            return;
        }
        LOG.info("TimestampService is required");

        // Declares the timestamp property with the SHA-256 digest identifier, independent of the
        // signature's own digest.
        SignatureTimestamp signatureTimestamp = new SignatureTimestamp("http://www.w3.org/2001/04/xmlenc#sha256");
        sib.addUnsignedProperty(signatureTimestamp);
        TimestampServiceResourceReference tsrr = new TimestampServiceResourceReference("RemoteTimestampService", ResourceAreaType.REMOTE, TimestampServiceResource.class);

        TimestampServiceResource tsr = new TimestampServiceResource(tsrr) {
            // Shows a wait window while requesting the token. On any failure an error dialog is
            // shown and null is returned instead of throwing; the window closes in both cases.
            public TimeStampToken getTimeStamp(String digestAlgorithmURI, byte[] digestValue) {
                final ConnectServerWaitWindow waitWindow = new ConnectServerWaitWindow(null);
                waitWindow.showWindow();
                try {
                    TSPResponseData tsp = requestTSP(timestampService, keycloakAuthClient, digestValue);
                    return new TimeStampToken(new CMSSignedData(tsp.getTimestampedData()));
                } catch (Exception e) {
                    LOG.error("show error : error.timestamp", e);
                    ErrorDialog.showDialog(viewPanel, "error.timestamp",
                            Messages.getString("dialog.error.timestamp.message"), null);
                } finally {
                    // bei Fehler wird auch geschlossen
                    waitWindow.closeWindow();
                }
                return null;
            }
        };
        sob.setDefaultTimestampService(tsr);
    }

    /**
     * Example: for inline XML, SHA256withECDSA becomes SHA256withCVC-ECDSA; a name already ending
     * in CVC-ECDSA, or any call for another format, is returned unchanged.
     */
    private String getSignatureAlgorithm(boolean shouldCreateXMLInline, String signatureAlgorithm) {

        if (shouldCreateXMLInline && (signatureAlgorithm.endsWith("ECDSA") && !signatureAlgorithm.endsWith("CVC-ECDSA"))) {
            return signatureAlgorithm.replace("ECDSA", "CVC-ECDSA");
        } else {
            return signatureAlgorithm;
        }
    }

    /**
     * Führt die PDF-Signatur aus.
     *
     * @param signFormular
     * @param workingResult
     * @param resultFileName
     * @param sob
     * @throws FileExistException
     * @throws IOException
     * @throws FileInUseException
     * @throws CoreException
     */
    private void signPDF(SignFormular signFormular,
                         WorkingResult workingResult,
                         String resultFileName,
                         SignOptionsBuilder sob)
            throws FileExistException, IOException, FileInUseException, CoreException {
        LOG.trace("");
        SignConfig signConfig = (SignConfig)this.parent.getConfig();

        // The template decides between an invisible signature, an existing empty field, and a new
        // visible field placed from the configuration.
        SignatureFieldTemplate template = getPdfSignatureFieldTemplate(signFormular, signConfig);

        PDFSignOptionsImpl pdfOptions = null;
        DetachableFile sourceFile = workingResult.getSourceFile();
        if (template.useSignatureField()) {
            LOG.info("signature field is enabled");
            pdfOptions = new PDFSignOptionsImpl();
            pdfOptions.setVisualSignatureDetails(template.getPDFOptions());
            setSignatureReason(pdfOptions, signFormular.getPDFSignatureReason());
            setSignatureLocation(pdfOptions, signFormular.getPDFSignatureLocation());

            // Picks an empty field of the source PDF, asking the user when there are several; null
            // means none was found or the choice was cancelled.
            String signatureField = getSelectedSignatureField(workingResult.getSourceFile());
            LOG.info("signatureField: {}", signatureField);
            if (signatureField != null) {
                LOG.info("signatureField: {}", signatureField);
                pdfOptions.setSignatureFieldName(signatureField);
            } else {
                LOG.trace("Keine leere Signaturfelder gefunden bzw. Signaturfeld-Auswahl wurde abgebrochen.");
                // Without an empty field and without permission to create one, the options are
                // rebuilt with no visual details, giving an invisible signature.
                if (!template.createSignatureField()) {
                    // ohne sichtbare Signatur signieren
                    LOG.trace("... soll angelegt werden : false");
                    pdfOptions = new PDFSignOptionsImpl();
                    pdfOptions.setVisualSignatureDetails(null);
                    setSignatureReason(pdfOptions, signFormular.getPDFSignatureReason());
                    setSignatureLocation(pdfOptions, signFormular.getPDFSignatureLocation());
                } else {
                    // neues Feld aus der Konfiguration anlegen
                    LOG.trace("... soll angelegt werden : true");
                    // Keeps the template's visual details and only logs the configured position
                    // and size before transforming them.
                    PDFVisualSignatureDetails vsd = pdfOptions.getVisualSignatureDetails();

                    LOG.trace("Signaturfeld in config - X:Y - {}:{}", vsd.getPositionX(), vsd.getPositionY());
                    LOG.trace("Signaturfeld in config - h:w - {}:{}", vsd.getSignatureWidth(), vsd.getSignatureHeight());

                    // When the metadata cannot be read, the options stay as they are, with
                    // untransformed template coordinates.
                    PDFMetaData pdfMetaData = PdfUtils.getPdfMetaData(sourceFile.getAbsoluteFile());
                    if (pdfMetaData != null) {
                        int pageLastFirst = template.getPDFOptions().getPage();
                        // Example: a template page of 1 selects index 0; any other value selects
                        // the last page, so a 5-page PDF uses index 4.
                        int pdfPageNumber = (pageLastFirst == 1) ? 0 : (pdfMetaData.getPages().size() - 1);
                        Page page = pdfMetaData.getPages().get(pdfPageNumber);

                        pdfOptions = PdfUtils.transform(pdfOptions, page);
                    }
                    // Called whether or not the metadata could be read.
                    Utils.closeStream(pdfMetaData);
                }
            }
        } else {
            LOG.trace("Keine Sichtbare Signaturfeld anlegen.");
            // keine sichtbare Signatur
            pdfOptions = new PDFSignOptionsImpl();
            pdfOptions.setVisualSignatureDetails(null);
            setSignatureReason(pdfOptions, signFormular.getPDFSignatureReason());
            setSignatureLocation(pdfOptions, signFormular.getPDFSignatureLocation());
        }
        LOG.info(resultFileName);
        // Signing writes into the temp folder, and the result is then moved to the target folder
        // chosen in the form.
        File signedFile = SignFunction.getInstance().signPDF(getTempFolder(), sourceFile, resultFileName,
                pdfOptions, sob);
        File resultFile = moveResultDocumentToTargetFolder(signFormular, sourceFile, signedFile,
                true, false, false);
        workingResult.addResultFile(resultFile);
        workingResult.setCurrentState(WorkingResult.Status.FINISHED);
    }

    /**
     * An empty reason is stored as null, so no empty reason entry is set.
     */
    private void setSignatureReason(PDFSignOptionsImpl pdfOptions, String reason) {
        if (reason == null || reason.isEmpty()) {
            pdfOptions.setSignerReason(null);
        } else {
            pdfOptions.setSignerReason(reason);
        }
    }

    /**
     * An empty location is stored as null, just like the reason.
     */
    private void setSignatureLocation(PDFSignOptionsImpl pdfOptions, String location) {
        if (location == null || location.isEmpty()) {
            pdfOptions.setSignerLocation(null);
        } else {
            pdfOptions.setSignerLocation(location);
        }
    }

    /**
     * Creates a PKCS#7 signature, enveloped only for the envelopedPKCS7 type. When the row carries
     * a detached content file, that file is passed as the content to sign over.
     */
    private void signCMS(SignFormular signFormular, WorkingResult workingResult, SignOptionsBuilder sob)
            throws FileExistException, IOException, FileInUseException, CoreException {
        boolean enveloped = signFormular.getSignatureType() == SignatureType.envelopedPKCS7;
        LOG.info("enveloped? {}", enveloped);
        DetachableFile sourceFile = workingResult.getSourceFile();
        File contentFile = null;
        if (workingResult.getProcessFile() instanceof ProcessSignedFile) {
            contentFile = ((ProcessSignedFile)workingResult.getProcessFile()).getDetachedFile();
        }
        File signedFile = SignFunction.getInstance().signCMS(getTempFolder(), sourceFile, contentFile, enveloped, sob);
        // The last flag is true only when there is no detached content file, the same case in
        // which getResultFileName adds .p7s.
        File resultFile = moveResultDocumentToTargetFolder(signFormular, sourceFile, signedFile,
                true, false, false, true, contentFile == null);
        workingResult.addResultFile(resultFile);
        // Detached signatures do not hold the content, so the original, or the detached content
        // file when there is one, may be copied next to the result.
        if (!enveloped) {
            File copyOriginalDocument = copyOriginalDocument(signFormular, contentFile == null
                    ? workingResult.getSourceFile() : contentFile);
            if (copyOriginalDocument != null) {
                workingResult.addResultFile(copyOriginalDocument);
            }
        }
        workingResult.setCurrentState(WorkingResult.Status.FINISHED);
    }

    /**
     * Liefert den Namen der zu erzeugenden Datei zurück.
     * Bestimmt wird dieser durch eine eventuelle inline Signierung und dem bereits vorhandenem Namen.
     *
     * @param signFormular das aktuelle Formular
     * @param workingResult das aktuelle Working Result
     * @return String mit Name der Ergebnisdatei
     */
    private String getResultFileName(SignProcessFormular signFormular, WorkingResult workingResult) {
        // Example: report.pdf signed inline gives report_signed.pdf, data.xml signed inline gives
        // data_signed.xml, and invoice.txt gives invoice.txt.p7s.
        PDFSignatureType pdfSignatureType = signFormular.getPDFSignatureType();
        boolean createPDFInline = PDFSignatureType.pdfInline.equals(pdfSignatureType)
                && workingResult.getSourceFile().getName().toLowerCase().endsWith(".pdf");
        XMLSignatureType xmlSignatureType = signFormular.getXMLSignatureType();
        boolean createXMLInline = XMLSignatureType.xmlInline.equals(xmlSignatureType)
                && workingResult.getSourceFile().getName().toLowerCase().endsWith(".xml");

        String resultFileName = workingResult.getSourceFile().getName();
        if (createPDFInline) {
            // lastIndexOf finds a dot here, because the name is known to end with .pdf; the same
            // holds for .xml below.
            resultFileName = resultFileName.substring(0, resultFileName.lastIndexOf(".")) + "_signed.pdf";
        } else if (createXMLInline) {
            resultFileName = resultFileName.substring(0, resultFileName.lastIndexOf(".")) + "_signed.xml";
        } else if (!(workingResult.getProcessFile() instanceof ProcessSignedFile)
                || ((ProcessSignedFile)workingResult.getProcessFile()).getDetachedFile() == null) {
            // bei vorhandener detached-Datei bleibt der Name unverändert
            resultFileName = resultFileName + ".p7s";
        }
        return resultFileName;
    }

    public SubsequentProcess getDefaultSubsequentProcess() {
        // Looks up the configured subsequent process by the UID that the parent holds.
        return Config.getInstance().getSubsequentProcess(parent.getSubsequentProcessUID());
    }

    @Override
    public void formularChanged(FormularChangedEvent event) {
        // A new event is built from the changed classes, and this step's name is added before it
        // is passed to the base class.
        FormularChangedEvent newEvent = new FormularChangedEvent(event.allChangedFormularClasses);
        newEvent.addChangedFormular(stepName);
        super.formularChanged(newEvent);
    }

    public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
        // Enables three keys: the step's own licence key, the subsequent-process setting, and the
        // step key with a /timestamp suffix.
        HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<>();
        processLicenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
        processLicenceTypes.put(Licence.Keys.general_actions_settings_subsequentprocess.toString(), LicenceTyp.enable);
        processLicenceTypes.put(getLicenceTypKey() + "/timestamp", LicenceTyp.enable);

        return processLicenceTypes;
    }

    /**
     * Prüft, ob genügend Dateien angesehen wurden.
     * @return true = hinreichend
     */
    private boolean checkedViewedFiles() {
        // The check applies only when the visualization licence is active in the process and the
        // config asks for viewing. Example: 3 of 7 files seen gives 300 / 7 = 42 in integer math,
        // which is below a required 50, so a message is shown and false is returned.
        LicenceTyp visualizationLicence = Document.getInstance().getProductFunctions()
                .getLicence("process/sign/options/visualization");

        if ((visualizationLicence != null) && (visualizationLicence.useInProcess()) && ((SignConfig)parent.getConfig())
                .isUseViewFile()) {
            final int percent = ((SignConfig)parent.getConfig()).getPercentOfViewed();
            int seenFiles = 0;

            for (WorkingResult result : Document.getInstance().getWorkingResults()) {
                if (result.getProcessFile().hasSeen()) {
                    seenFiles++;
                }
            }

            // An empty list skips the division and ends at the final return true.
            if (!Document.getInstance().getWorkingResults().isEmpty()) {
                seenFiles = seenFiles * 100 / Document.getInstance().getWorkingResults().size();

                if (seenFiles < percent) {
                    Document.getInstance().showMessageDialogText(Document.getInstance().getFrame(),
                            Messages.getString("config.dialog.visualization.message1")
                                    + percent
                                    + Messages.getString("config.dialog.visualization.message2"));
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    protected boolean checkResult(ResultInput resultInput) {
        // Always answers false, whatever result input it is given.
        return false;
    }

    private boolean canMoveToTargetFolder(SignFormular formular) {
        // Only the oneSpecial folder type is tested here; for other types each row's target is
        // checked later, in the per-row overload.
        if (formular.getTargetFolderType() != TargetFolderType.oneSpecial) {
            return true;
        }
        if (Utils.canWrite(formular.getTargetFolder())) {
            return true;
        }
        Document documentInstance = Document.getInstance();
        documentInstance.reportError(ErrorCode.CANNOT_WRITE_TO_FOLDER, false,
                new Object[] {formular.getTargetFolder()});
        List<WorkingResult> workingResultList = documentInstance.getWorkingResults();
        for (WorkingResult workingResult : workingResultList) {
            // Every row gets the same error object and the state ERROR, so the table shows the
            // folder error on all files.
            workingResult.setErrorObject(documentInstance.getLastReportedErrorObject());
            workingResult.setCurrentState(WorkingResult.Status.ERROR);
        }
        return false;
    }

    /**
     * Asks the base class whether the result may be placed in the target folder, returning its
     * Repeat answer. CANCEL, SKIP and SKIP_ALL mark the row ABORTED and report FILE_CANCELLED
     * before returning.
     */
    private Repeat canMoveToTargetFolder(SignFormular formular, WorkingResult workingResult, String resultFileName) {
        Document documentInstance = Document.getInstance();
        boolean createDetached = SignatureType.detachedPKCS7.equals(formular.getSignatureType());
        boolean multipleCmsSignatures = workingResult.getProcessFile() instanceof ProcessSignedFile
                && ((ProcessSignedFile)workingResult.getProcessFile()).multipleCmsSignatures;
        File sourceFile = workingResult.getSourceFile();
        // A row with multiple CMS signatures is checked against its detached file instead of the
        // source file.
        if (multipleCmsSignatures) {
            sourceFile = ((ProcessSignedFile)workingResult.getProcessFile()).getDetachedFile();
        }

        Repeat currentRepeat = canMoveDocumentsToTargetFolder(formular.getTargetFolderType(), formular
                .getTargetFolder(), formular.getLocalCopyFolder(), sourceFile, resultFileName,
                createDetached, multipleCmsSignatures);

        if (Repeat.CANCEL == currentRepeat || Repeat.SKIP == currentRepeat || Repeat.SKIP_ALL == currentRepeat) {
            workingResult.setCurrentState(WorkingResult.Status.ABORTED);
            documentInstance.reportError(ErrorCode.FILE_CANCELLED, false,
                    new Object[] {workingResult.getSourceFile()});
        }
        return currentRepeat;
    }

    /**
     * Closes the step on an early exit: the finish dialog always gets cancelled true with the
     * given count, progress is sent with 1, and any subsequent process runs; no source deletion
     * happens on this path.
     */
    private void finished(SubsequentProcess process, int errorCounter) {
        Document documentInstance = Document.getInstance();
        List<WorkingResult> workingResultList = documentInstance.getWorkingResults();
        boolean cancelled = true;

        documentInstance.notifyProgressListeners(ECardProgressListener.ProgressType.CALCULATE_HASH_FOR_SIGNATURE, 1);

        displayFinishDialog(cancelled, errorCounter);

        state = WorkingStep.WorkingState.CALLING_SUBSEQUENT_PROCESS;
        if (process != null) {
            super.callSubsequentProcess(process);
        }
        state = WorkingStep.WorkingState.FINISHED;
        notifyProgressListener(null, workingResultList);
        notifyAllStateChangeListener(null, workingResultList);
        parent.isFinished(true);
    }

    /**
     * Clears both repeat answers and the last error, so the dialogs of a new batch start without
     * an earlier choice.
     */
    private void reset() {
        lastRepeat = null;
        fullRepeat = null;
        Document.getInstance().resetLastErrorObject();
    }

    private SignatureFieldTemplate getPdfSignatureFieldTemplate(SignFormular signFormular, SignConfig signConfig) {
        // No chosen template falls back to a template with no file and the "none" label. A load
        // error is logged and the template is used anyway; a dummy template takes its values from
        // SignConfig.
        SignatureFieldTemplate template = signFormular.getSelectedPdfTemplate();
        if (template == null) {
            // keine Template gesetzt, default "kein Template"
            template = new SignatureFieldTemplate(null,
                    Messages.getString("config.dialog.visualpdf.visualisation.template.none"));
        }
        LOG.info("Signaturfeld Template : {}", template.getName());
        try {
            template.load();
        } catch (IOException ex) {
            LOG.error("", ex);
        }
        if (template.isDummy()) {
            template.fillTemplateFromSignConfig(signConfig);
        }
        return template;
    }

    /**
     * Requests a timestamp for the given hash from the service URL and profile, authenticating
     * through the Keycloak client and using a new HTTP client for each request.
     */
    public TSPResponseData requestTSP(TimestampService timestampService, KeycloakAuthClient keycloak,
                                      byte[] hashed) throws SignerException {
        try {
            final HttpClient httpClientTimestampService = SignerValidationProcessor.getInstance().getNewHttpClient();
            AuthenticatedTimestampServiceClient c = new AuthenticatedTimestampServiceClient(
                    new URI(timestampService.getUrl()), httpClientTimestampService, keycloak);
            return c.timestamp(hashed, timestampService.getProfileID(), true);
        } catch (HttpResponseException | URISyntaxException | CoreException e) {
            // beim nächsten Mal erneut Anmeldedaten anfordern
            AuthService authService = SignerValidationProcessor.getInstance().getAuthService();
            // Clearing the username makes sign ask for credentials again before the next
            // timestamped document.
            authService.setUsername(null);
            LOG.error("error while requestTSP");
            // HTTP, URI and core failures are all wrapped as AUTH_SERVICE_ERROR; the resource's
            // getTimeStamp catches this and shows the timestamp error dialog.
            throw new SignerException(ErrorCode.AUTH_SERVICE_ERROR, e);
        }
    }

}
