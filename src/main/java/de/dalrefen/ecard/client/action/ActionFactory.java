/*
 * Creates the application's actions against one shared parent component. Eleven menu-level actions
 * are built once in the constructor, and the get methods hand out those same instances. The create
 * methods, and both getResetProcessSettingsAction overloads, build a new action on every call.
 * setParent changes the parent only for actions created after it, not for the eleven already
 * built.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.gui.FontSize;
import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;

import java.awt.Component;

import javax.swing.Action;

public class ActionFactory {

    private final AbstractSignerAction exitAction;
    private final AbstractSignerAction configureAction;
    private final AbstractSignerAction helpAction;
    private final AbstractSignerAction contextSensitiveHelpAction;
    private final AbstractSignerAction infoAction;
    private final AbstractSignerAction licenceKeyDialogAction;
    private final AbstractSignerAction redisplayDialogsAction;
    private AbstractSignerAction importConfigFileAction;
    private AbstractSignerAction exportConfigFileAction;
    private AbstractSignerAction resetConfigFileAction;
    private final AbstractSignerAction saveConfigFileAction;

    /**
     * Not final, because setParent may replace it; the change affects later create calls only.
     */
    private Component parent;

    /**
     * parent is assigned first because every create method below passes it to the new action.
     */
    public ActionFactory(final Component parent) {
        this.parent = parent;
        exitAction = createExitAction();
        configureAction = createConfigureAction();
        helpAction = createHelpAction();
        contextSensitiveHelpAction = createContextSensitiveHelpAction();
        infoAction = createInfoAction();
        licenceKeyDialogAction = createLicenceKeyDialogAction();
        redisplayDialogsAction = createRedisplayDialogsAction();        
        importConfigFileAction = createImportConfigFileAction();
        exportConfigFileAction = createExportConfigFileAction();
        resetConfigFileAction = createResetConfigFileAction();
        saveConfigFileAction = createSaveConfigFileAction();
    }

    /**
     * Each get method returns the instance built in the constructor, so enabling or putValue
     * changes made on it are seen wherever it is used.
     */
    public AbstractSignerAction getExitAction() {
        return exitAction;
    }

    public AbstractSignerAction getConfigureAction() {
        return configureAction;
    }

    public AbstractSignerAction getHelpAction() {
        return helpAction;
    }

    public AbstractSignerAction getContextSensitiveHelpAction() {
        return contextSensitiveHelpAction;
    }

    public AbstractSignerAction getInfoAction() {
        return infoAction;
    }

    public AbstractSignerAction getLicenceDialogAction() {
        return licenceKeyDialogAction;
    }

    public AbstractSignerAction getRedisplayDialogsAction() {
        return redisplayDialogsAction;
    }

    public AbstractSignerAction getImportConfigFileAction() {
        return importConfigFileAction;
    }

    public AbstractSignerAction getExportConfigFileAction() {
        return exportConfigFileAction;
    }
    
    public AbstractSignerAction getResetConfigFileAction() {
        return resetConfigFileAction;
    }    

    public AbstractSignerAction getSaveConfigFileAction() {
        return saveConfigFileAction;
    }    

    /**
     * A new ResetCardAction is created per call, unlike the shared actions above.
     */
    public ResetCardAction createResetCardAction() {
        return new ResetCardAction(parent);
    }

    private AbstractSignerAction createConfigureAction() {
        return new ConfigureAction(parent);
    }

    private AbstractSignerAction createExitAction() {
        return new ExitAction(parent);
    }

    private AbstractSignerAction createHelpAction() {
        return new HelpAction(parent);
    }

    private AbstractSignerAction createContextSensitiveHelpAction() {
        return new ContextSensitiveHelpAction(parent);
    }

    private AbstractSignerAction createInfoAction() {
        return new InfoAction(parent);
    }

    private AbstractSignerAction createLicenceKeyDialogAction() {
        return new LicenceKeyDialogAction(parent);
    }

    private AbstractSignerAction createRedisplayDialogsAction() {
        return new RedisplayDialogsAction(parent);
    }    
    
    private AbstractSignerAction createImportConfigFileAction() {
        return new ImportConfigFileAction(parent);
    }

    private AbstractSignerAction createExportConfigFileAction() {
        return new ExportConfigFileAction(parent);
    }
    /**
     * Declared with the subtype as its return type, but the result is stored in an
     * AbstractSignerAction field.
     */
    private SaveConfigFileAction createSaveConfigFileAction() {
        return new SaveConfigFileAction(parent);  
    }
    
    private AbstractSignerAction createResetConfigFileAction() {
        return new ResetConfigFileAction(parent);
    }    

    public AbstractSignerAction createShowCertificateAction(final SelectedCertificateHandler keyProviderHandler) {
        return new ShowCertificateAction(parent, keyProviderHandler);
    }

    /**
     * The two flags are forwarded unchanged to the new LoadKeyStoreAction.
     */
    public AbstractSignerAction createLoadSoftwareKeyStore(final SelectedFileHandler handler, final boolean loadPrivateKeys , final boolean loadCertificates) {
        return new LoadKeyStoreAction(parent, handler, loadPrivateKeys, loadCertificates);
    }

    public AbstractSignerAction createIFDSelectionAction(final IFDSelectionHandler handler, final String terminalName) {
        return new IFDSelectionAction(parent, handler, terminalName);
    }

    /**
     * The alias may be null, in which case the resulting action calls aliasWasSelected instead of
     * aliasSelected.
     */
    public AbstractSignerAction createAliasSelectionAction(final AliasSelectionHandler handler, final String alias) {
        return new AliasSelectionAction(parent, handler, alias);
    }

    public Action createRemoveKeyProvidersAction(final RemoveKeyProvidersHandler handler) {
        return new RemoveKeyProvidersAction(parent, handler);
    }

    public Action createSelectProcess(final SelectedFileHandler handler) {
        return new SelectProcessAction(parent, handler);
    }

    /**
     * The arguments are forwarded with componentKey moved to the front, matching the constructor
     * order of SelectFileAction.
     */
    public Action createSelectFile(final SelectedFileHandler handler, final String componentKey, final int fileSelectionMode, final boolean multiSelectionEnabled, final boolean fileMustExist) {
        return new SelectFileAction(componentKey, parent, handler,  fileSelectionMode, multiSelectionEnabled, fileMustExist);
    }
    
    /**
     * Like the other key-based file and folder actions below, the key is passed before parent.
     */
    public Action createSelectSignedFile(final SelectedFileHandler handler , final String key) {
    	return new SelectSignedFileAction(key, parent, handler);
    }

    public Action createSelectTargetFolder(final SelectTargetFolderHandler handler , final String key) {
        return new SelectTargetFolderAction(key, parent, handler);
    }
    
    public Action createSelectLocalCopyFolder(final SelectTargetFolderHandler handler, final String key) {
        return new SelectLastCopyFolderAction(key, parent, handler);
    }

    public Action createSelectTargetFolderSameAsSource(final SelectTargetFolderHandler handler , final String key) {
        return new SelectTargetFolderSameAsSourceAction(key, parent, handler);
    }

    public Action createRemoveFile(final RemoveFileHandler handler , final String key) {
        return new RemoveFileAction(key, parent, handler);
    }

    public Action createManageSubsequentProcess(final SubsequentProcessHandler subsequentProcessHandler) {
        return new ManageSubsequentProcessAction(parent, subsequentProcessHandler);
    }

    public Action createCertificateSaveAction(final FlatCertificate cert) {
        return new CertificateSaveAction( parent, cert);
    }
    
    public Action createShowFileAction(final ViewFilesAction viewFileAction) {
        return new ShowFileAction( parent, viewFileAction);
    }

    /**
     * Each call builds a new ProcessAction bound to the given process and handler.
     */
    public Action createProcessAction(final ProcessName process , final ProcessActionHandler handler) {
        return new ProcessAction( parent, process , handler);
    }
    
    /**
     * Despite the get prefix, a new reset action is built per call. This overload leaves verbose
     * false, so the reset popup is shown.
     */
    public Action getResetProcessSettingsAction(final ProcessName process) {
        return new AbstractResetSettingsAction( parent, process);
    }

    /**
     * Passing verbose true suppresses the information popup that the reset otherwise displays.
     */
    public Action getResetProcessSettingsAction(final ProcessName process, boolean verbose) {
        return new AbstractResetSettingsAction( parent, process, verbose);
    }


	public Component getParent() {
		return parent;
	}

	/**
	 * Only actions created after this call use the new parent; the eleven built in the constructor
	 * keep the old one.
	 */
	public void setParent(Component parent) {
		this.parent = parent;
	}
	
	   public Action createLoadPDFSignatureImageAction( final SelectedFileHandler handler) {
	        return new LoadPDFSignatureImageAction(parent, handler);
	    }

    public AbstractSignerAction createShowProtocolAction(boolean isForMenu) {
        return new ShowProtocolAction(parent, isForMenu);
    }

    public AbstractSignerAction createSendProtocolAction(boolean isForMenu) {
        return new SendProtocolAction(parent, isForMenu);
    }
    
    /**
     * A null or empty key falls back to the default help key "action.contextsinsitivehelp".
     * Otherwise the key becomes its prefix, e.g. "sign" gives "sign.action.contextsinsitivehelp".
     */
    public HelpAction createContextSensitiveHelpAction(final String key) {
        if (key != null && key.length() > 0)
            return  new ContextSensitiveHelpAction(parent, key);
        else 
         return  new ContextSensitiveHelpAction(parent);
    }
    


	/**
	 * isForMenu and fontSize choose the message key of the new ChangeFontAction; a menu entry uses
	 * the ".menu." variant.
	 */
	public ChangeFontAction createChangeFontAction(boolean isForMenu, FontSize fontSize) {
		 return new ChangeFontAction(parent, isForMenu, fontSize);
	}
}
