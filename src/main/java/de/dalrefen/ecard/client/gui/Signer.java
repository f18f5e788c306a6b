/*
 * Bridges outside requests to the desktop GUI. It builds the GUIClient frame and registers itself
 * with the Document singleton as the single-instance handler. It accepts sign, verify, encrypt and
 * decrypt calls either as parameter lists or as request objects. Each parameter method packs its
 * values into a request and hands it to the matching ...Request method. That method holds a lock
 * on the Document singleton while it refuses work during processing, may ask the user to switch
 * process or to add or replace files, fills the process form through a helper, and applies
 * configuration, licence and policy. It then brings the frame to the front. A timer polls user
 * preferences every two seconds for queued command-line style messages and replays them through
 * the same request methods, and the card queries block until the framework has left its
 * initializing and starting states.
 */
package de.dalrefen.ecard.client.gui;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.control.process.ProcessFactory;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.process.RootProcessName;
import de.dalrefen.ecard.client.decrypt.control.process.impl.DecryptProcess;
import de.dalrefen.ecard.client.decrypt.gui.DecryptProcessHelper;
import de.dalrefen.ecard.client.decrypt.model.formular.process.DecryptProcessFormular;
import de.dalrefen.ecard.client.encrypt.control.process.impl.EncryptProcess;
import de.dalrefen.ecard.client.encrypt.gui.EncryptProcessHelper;
import de.dalrefen.ecard.client.encrypt.model.formular.process.EncryptProcessFormular;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.CardReader;
import de.dalrefen.ecard.client.model.Config;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.FrameworkInstanceHandler;
import de.dalrefen.ecard.client.model.FrameworkStatus;
import de.dalrefen.ecard.client.model.FrameworkStatus.FrameworkState;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.sign.gui.SignProcessHelper;
import de.dalrefen.ecard.client.sign.model.formular.process.SignProcessFormular;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.ecard.client.verify.control.process.impl.VerifyProcess;
import de.dalrefen.ecard.client.verify.gui.VerifyProcessHelper;
import de.dalrefen.ecard.client.verify.model.formular.process.VerifyProcessFormular;
import de.dalrefen.ecard.client.webservice.SingleInstanceHandler;
import de.dalrefen.ecard.client.webservice.dynamic.DecryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.EncryptRequest;
import de.dalrefen.ecard.client.webservice.dynamic.SignRequest;
import de.dalrefen.ecard.client.webservice.dynamic.VerifyRequest;

import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Most public methods first check that signerFrame and its client view exist and otherwise fall
 * back to false, an empty list, a status of none or an empty string; hide skips only when the
 * frame is missing, and reinitCards calls the view directly without any check.
 */
public class Signer implements SingleInstanceHandler, FrameworkInstanceHandler
{
   /**
    * Message-bundle key for the switch-process question; the handlers format it with the requested
    * process display name as argument {0} and the active process display name as argument {1}.
    */
   private static final String CHANGE_PROCESS_MESSAGE = "change.process.message";
   /**
    * This and the next constant are dialog keys passed to Document.displayRedundantMessages, one
    * for the switch-process question and one for the add-or-replace question.
    */
   private static final String KEY_CHANGE_PROCESS = "change.process";
   private static final String KEY_ADDFILE = "addfile";
   /**
    * Main window, also stored on the Document singleton; the request handlers read it back through
    * d.getFrame() for the visibility check and as the parent of their dialogs.
    */
   private final GUIClient signerFrame;
   private static final Logger LOG = LogManager.getLogger(Signer.class);

   /**
    * When a help path is given, it is published as the system property signer.helppath before
    * GUIClient is created.
    */
   public Signer( boolean hideAfterStart, String helpPath )
   {
      if( helpPath != null )
      {
         System.setProperty( "signer.helppath", helpPath );
      }
      signerFrame = new GUIClient();
      // set SignerApplicationInstanceHandler to document!!! Important
      // lifecyclemanagement
      Document document = Document.getInstance();
      document.setSingleInstanceHandler( this );
      document.setFrame( signerFrame );
      
      // The frame is run only after Document holds both this handler and the frame. The
      // preferences poller starts last, so replayed requests find both already registered.
      signerFrame.run();
      runProjectPreferencesTimer();
   }

   /**
    * Schedules a repeating task on a java.util.Timer, first after 2000 ms and then every 2000 ms.
    * new Timer() creates a non-daemon thread, and the task runs on it rather than on the Swing
    * event thread, so replayed requests reach the request methods from that background thread.
    */
   private void runProjectPreferencesTimer()
   {
      Timer timer = new Timer();
      timer.schedule( new TimerTask()
      {

         @Override
         public void run()
         {
            // Messages are only consumed in the online, cancelled or working state; in any other
            // state, for example initializing or processing, the preferences stay untouched and
            // are tried again on the next tick.
            FrameworkState state = getStatus().getState();
            boolean readyToWork = FrameworkState.online.equals( state ) || FrameworkState.cancelled.equals( state ) || FrameworkState.working.equals( state );

            if( readyToWork )
            {
               // Reading the preferences also deletes them, so each queued message is replayed
               // once; null or an empty list means nothing was queued.
               List<String> updaterPreferences = getUpdaterPreferences();
               if( updaterPreferences != null && !updaterPreferences.isEmpty() )
               {
                  runSignerWithPreferences( updaterPreferences );
               }
            }
         }
      }, 2000, 2000 );
   }

   /**
    * Parses a command-line style argument list. Entries without a leading dash are collected as
    * input files, and -stop asks killInstance to end the program and stops parsing. A dash
    * followed by a process name selects that process, and the last such option wins; unknown dash
    * options are ignored. Example: [a.pdf, -<sign name>, b.pdf] yields one sign request with input
    * files {a.pdf, b.pdf}.
    */
   private void runSignerWithPreferences( List<String> args )
   {
      List<String> argSource = new ArrayList<>();
      // Stays the root process unless an option names one of the four processes, and the dispatch
      // below only acts on those four names.
      ProcessName processName = RootProcessName.getInstance();
      for( int i = 0; i < args.size(); i++ )
      {
         if( !args.get( i ).startsWith( "-" ) )
         {
            argSource.add( args.get( i ) );
         }
         else
         {
            if( args.get( i ).equals( "-stop" ) )
            {
               // killInstance returns without exiting while the framework is processing. Parsing
               // still stops, so files after -stop are not collected, and a process chosen before
               // it is still dispatched.
               killInstance();
               break;
            }
            else if( args.get( i ).equals( "-" + SignProcess.PROCESS_NAME.getName() ) )
            {// sign
               processName = SignProcess.PROCESS_NAME;
            }
            else if( args.get( i ).equals( "-" + VerifyProcess.PROCESS_NAME.getName() ) )
            {// verify
               processName = VerifyProcess.PROCESS_NAME;
            }
            else if( args.get( i ).equals( "-" + EncryptProcess.PROCESS_NAME.getName() ) )
            {// encrypt
               processName = EncryptProcess.PROCESS_NAME;
            }
            else if( args.get( i ).equals( "-" + DecryptProcess.PROCESS_NAME.getName() ) )
            {// decrypt
               processName = DecryptProcess.PROCESS_NAME;
            }
         }
      }

      // Only the input files are set; every other request field keeps the request class defaults.
      // The request then goes through the same handler methods that callers of the handler
      // interface use.
      String[] sourceFiles = argSource.toArray( new String[argSource.size()] );
      if( processName.equals( SignProcess.PROCESS_NAME ) )
      {
         SignRequest request = new SignRequest();
         request.setInputFiles( sourceFiles );

         signRequest( request );
      }
      else if( processName.equals( VerifyProcess.PROCESS_NAME ) )
      {
         VerifyRequest request = new VerifyRequest();
         request.setInputFiles( sourceFiles );

         verifyRequest( request );
      }
      else if( processName.equals( EncryptProcess.PROCESS_NAME ) )
      {
         EncryptRequest request = new EncryptRequest();
         request.setInputFiles( sourceFiles );

         encryptRequest( request );
      }
      else if( processName.equals( DecryptProcess.PROCESS_NAME ) )
      {
         DecryptRequest request = new DecryptRequest();
         request.setInputFiles( sourceFiles );

         decryptRequest( request );
      }
   }

   /**
    * Locates the preference node de/<second segment>/<variant> below the user root. The variant
    * segment depends on isEditable() of the enableGeneralIntegratedWS licence type. Returns the
    * string values of every key under its dynamic_message child, or null when that child is
    * missing, holds no keys or the backing store fails; an empty list is never returned.
    */
   private List<String> getUpdaterPreferences()
   {
      Preferences prefs = Preferences.userRoot().node( "de" );
      prefs = prefs.node( "drariren" );
      LicenceTyp enableGeneralIntegratedWS = Document.getInstance().getProductFunctions().enableGeneralIntegratedWS();
      String property;
      if( enableGeneralIntegratedWS.isEditable() )
      {
         property = "boreum_ie";
      }
      else
      {
         property = "boreum";
      }
      prefs = prefs.node( property );
      List<String> arguments = new ArrayList<>();
      try
      {
         // Only a node that exists is opened: a node made here anew would be written out
         // empty at the next preferences sync, over a message another launch wrote meanwhile.
         if( !prefs.nodeExists( "dynamic_message" ) )
         {
            return null;
         }
         Preferences pref = prefs.node( "dynamic_message" );
         // Values are added in the order keys() returns them, and that order becomes the argument
         // order for runSignerWithPreferences; a key without a value yields an empty string.
         String[] prefKeys = pref.keys();
         if( prefKeys.length > 0 )
         {
            for( String key : prefKeys )
            {
               arguments.add( pref.get( key, "" ) );
            }
            // The whole node is removed only after keys were found and read, so the same message
            // is not replayed on the next timer tick.
            pref.removeNode();
         }
         // A node with no keys yields null rather than an empty list.
         if( arguments.isEmpty() )
         {
            return null;
         }
         return arguments;
      }
      catch( BackingStoreException e )
      {
         // A backing store failure is only logged and null is returned; the next timer tick tries
         // again.
         LOG.error( "BackingStoreException: ", e );
      }
      return null;
   }

   public JFrame getSignerFrame()
   {
      return this.signerFrame;
   }

   @Override
   public void killInstance()
   {
      // Ends the JVM with status 0 unless a process is running. During processing the call returns
      // without effect, so callers cannot rely on it terminating the program.
      if( !Document.getInstance().getCurrentFrameworkState().equals( FrameworkStatus.FrameworkState.processing ) )
      {
         System.exit( 0 );
      }
   }

   /**
    * Blocks the caller, polling every 500 ms, until the framework is neither initializing nor
    * starting. It then delegates the card check to the client view, and returns false if no frame
    * or view exists.
    */
   public boolean checkCard( String cardnumber )
   {
      while( Document.getInstance().getCurrentFrameworkState().equals( FrameworkStatus.FrameworkState.initializing ) || Document.getInstance().getCurrentFrameworkState().equals( FrameworkStatus.FrameworkState.starting ) )
      {
         try
         {
            Thread.sleep( 500 );
         }
         catch( InterruptedException e )
         {
            LOG.debug( e, e );
            Thread.currentThread().interrupt();
         }
      }
      if( this.signerFrame != null )
      {
         if( this.signerFrame.getClientView() != null )
         {
            return this.signerFrame.getClientView().checkCard( cardnumber );
         }
      }
      return false;
   }

   /**
    * Uses the same waiting rule as checkCard, and returns Collections.emptyList(), which is
    * immutable, when no client view is available.
    */
   public List<CardReader> getAvailableCardReader()
   {
      while( Document.getInstance().getCurrentFrameworkState().equals( FrameworkStatus.FrameworkState.initializing ) || Document.getInstance().getCurrentFrameworkState().equals( FrameworkStatus.FrameworkState.starting ) )
      {
         try
         {
            Thread.sleep( 500 );
         }
         catch( InterruptedException e )
         {
            LOG.debug( e, e );
            Thread.currentThread().interrupt();
         }
      }
      if( this.signerFrame != null )
      {
         if( this.signerFrame.getClientView() != null )
         {
            return this.signerFrame.getClientView().getAvailableCardReader();
         }
      }
      return Collections.emptyList();
   }

   /**
    * Hides the splash screen, brings the frame forward and reapplies the configured font size;
    * returns false only when there is no frame.
    */
   private boolean showSigner()
   {
      if( this.signerFrame == null )
      {
         return false;
      }
      this.signerFrame.setSplashScreenVisible( false );
      // toggle always-on-top to bring the frame to the front
      this.signerFrame.setVisible( true );
      this.signerFrame.setAlwaysOnTop( true );
      this.signerFrame.setAlwaysOnTop( false );

      // Runs on every show, which in the request handlers comes after setConfiguration has been
      // applied.
      GUIUtils.updateFontSizeFromConfig();

      return true;
   }

   /**
    * Returns the client view's status, or a new status in state none when the frame or view is
    * missing; the preferences poller treats none as not ready.
    */
   public FrameworkStatus getStatus()
   {
      if( this.signerFrame != null )
      {
         if( this.signerFrame.getClientView() != null )
         {
            return this.signerFrame.getClientView().getStatus();
         }
      }
      LOG.debug( "getStatus: {}", FrameworkState.none );
      return new FrameworkStatus( FrameworkState.none );
   }

   /**
    * Returns an empty string, never null, when no client view exists.
    */
   public String getVersion()
   {
      LOG.info( "" );
      if( this.signerFrame != null )
      {
         if( this.signerFrame.getClientView() != null )
         {
            String version = this.signerFrame.getClientView().getVersion();
            LOG.info( "Version {}", version );
            return version;
         }
      }
      return "";
   }

   /**
    * Packs the decrypt parameters into a DecryptRequest and delegates to decryptRequest, so both
    * entry points share one decision path.
    */
   @Override
   public boolean decrypt( String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder, BooleanTriState extractZipArchiv, ProcessPolicy processPolicy, String licenceXML, String configurationXML )
   {

      DecryptRequest request = new DecryptRequest();
      // A null file array becomes an empty one, so the handler can log it with Arrays.asList and
      // pass it on.
      request.setInputFiles( inputFile != null ? inputFile : new String[0] );
      request.setTargetFolderType( targetFolderType );
      request.setOutputFolder( outputFolder );
      request.setExtractZipArchiv( extractZipArchiv );
      request.setProcessPolicy( processPolicy );
      request.setLicenceXML( licenceXML );
      request.setConfigurationXML( configurationXML );
      return decryptRequest( request );
   }

   /**
    * Returns true only when the form was filled and the frame was shown. The decision runs inside
    * a lock on the Document singleton, so a request from the preferences poller and one from the
    * handler interface cannot interleave their state checks and form fills. The lock is held
    * across the dialogs below, so a second request waits until the user has answered.
    */
   @Override
   public boolean decryptRequest( DecryptRequest request )
   {
      LOG.info( "" );
      LOG.info( "*** DecryptRequest received ***" );
      LOG.trace( "Source : {}", Arrays.asList( request.getInputFiles() ) );
      if( this.signerFrame == null )
      {
         return false;
      }
      if( this.signerFrame.getClientView() == null )
      {
         return false;
      }
      boolean fillFormular = false;
      boolean showSigner = false;
      Document d = Document.getInstance();
      synchronized( d )
      {
         // A running process is never interrupted: the request is rejected and false is returned.
         if( d.getCurrentFrameworkState().equals( FrameworkState.processing ) )
         {
            LOG.info("FrameworkState : processing -> Request abgelehnt. Nur bei FrameworkState online oder cancelled wird ein neuer Request verarbeitet.");
            return fillFormular;
         }
         boolean filesExist = false;
         // Sind schon Files im Formular?
         ProcessI process = d.getProcessFactory().getProcess( DecryptProcess.PROCESS_NAME );
         // filesExist becomes true only when the decrypt formular holds a non-empty file
         // selection; a missing process or any other formular type leaves it false.
         if( process != null )
         {
            ProcessFormular processesFormular = d.getProcessFactory().getNewProcessesFormularInstance( process );
            if( processesFormular instanceof DecryptProcessFormular && ( ( DecryptProcessFormular ) processesFormular ).getSelectedFiles() != null && !( ( DecryptProcessFormular ) processesFormular ).getSelectedFiles().isEmpty() )
            {
               filesExist = true;
            }
         }
         // A hidden frame or a null active process skips both questions below and leads straight
         // to a replace fill.
         boolean isVisible = d.getFrame() != null && d.getFrame().isVisible();
         boolean startOtherProzess = false;
         ProcessName activeProcess = Utils.getActiveProcess();
         ProcessName decryptProcess = DecryptProcess.PROCESS_NAME;
         // The switch question appears only when the visible frame shows a process other than the
         // root view and other than decrypt. Example: frame visible with sign active → dialog;
         // answer 0 sets startOtherProzess and forces a replace fill, and any other answer rejects
         // the request.
         if( isVisible && activeProcess != null && !activeProcess.equals( RootProcessName.getInstance() ) && !activeProcess.equals( DecryptProcess.PROCESS_NAME ) )
         {
            LOG.info( "Frage: Wollen Sie den Prozess Entschluesseln starten und den aktuellen Prozess {} beenden?", activeProcess.getDisplayName() );
            int showAnswer = d.displayRedundantMessages( d.getFrame(), KEY_CHANGE_PROCESS, MessageFormat.format( Messages.getString( CHANGE_PROCESS_MESSAGE ), decryptProcess.getDisplayName(), activeProcess.getDisplayName() ), 2, JOptionPane.QUESTION_MESSAGE, false );
            switch( showAnswer )
            {
               case 0:
                  startOtherProzess = true;
                  LOG.info( "Ausgewaehlt: Ja, {} beenden und {} starten", activeProcess.getDisplayName(), decryptProcess.getDisplayName() );
                  break;
               default:
                  LOG.info( "Ausgewaehlt: {} nicht beenden.", activeProcess.getDisplayName() );
                  return fillFormular;
            }
         }
         // A replace fill (last argument true) is used unless all of these hold: frame visible, a
         // process active, no switch just accepted, files already in the form, and state working.
         // Only then is the add-or-replace question asked. Example: decrypt active in working
         // state with files selected → question; the same form in state online → direct replace.
         if( !isVisible || activeProcess == null || startOtherProzess || !filesExist || !d.getCurrentFrameworkState().equals( FrameworkState.working ) )
         {
            // The helper signals success with a non-null result; getState turns the request's
            // decryption type into the tri-state flag.
            fillFormular = new DecryptProcessHelper().fillDecryptFormular( request.getSerialnumber(), request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), request.getExtractZipArchiv(), getState( request.getDecryptionType() ), true ) != null;
         }
         else
         {
            // beim Prozess nachfragen.
            LOG.info( "Frage: Sie haben die Moeglichkeit, die ausgewaehlten Datei(en) hinzuzufuegen oder zu ersetzen?" );
            // Answer 0 appends the new files (last argument false), answer 1 replaces them (true),
            // and any other answer rejects the request without touching the form.
            int showAnswer = d.displayRedundantMessages( d.getFrame(), KEY_ADDFILE, 3, JOptionPane.QUESTION_MESSAGE, false );
            switch( showAnswer )
            {
               case 0:
                  LOG.info( "Ausgewaehlt: Dateien hinzufuegen..." );
                  fillFormular = new DecryptProcessHelper().fillDecryptFormular( request.getSerialnumber(), request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), request.getExtractZipArchiv(), getState( request.getDecryptionType() ), false ) != null;
                  break;
               case 1:
                  LOG.info( "Ausgewaehlt: Dateien ersetzen..." );
                  fillFormular = new DecryptProcessHelper().fillDecryptFormular( request.getSerialnumber(), request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), request.getExtractZipArchiv(), getState( request.getDecryptionType() ), true ) != null;
                  break;
               default:
                  LOG.info( "Ausgewaehlt abbrechen: Dateien hinzufuegen bzw. ersetzen." );
                  return fillFormular;
            }
         }
         // Only after a successful fill, and still under the lock, the configuration is applied
         // before the decrypt view is shown, followed by the request's dynamic licence and process
         // policy.
         if( fillFormular )
         {
            setConfiguration( request.getConfigurationXML() );
            d.getProcessFactory().getProcessChoose().showProcess( DecryptProcess.PROCESS_NAME );
            d.getProductFunctions().loadDynamicLicence( request.getLicenceXML() );
            this.signerFrame.setupProcessPolicy( request.getProcessPolicy() );
         }
      }
      // The frame is shown after the lock is released.
      if( fillFormular )
      {
         showSigner = showSigner();
      }
      LOG.info( "Entschluesselung anzeigen : {} : {}", showSigner, d.getCurrentFrameworkState() );
      return showSigner;
   }

   /**
    * Maps by enum name: null → useDefault, password → yes, any other constant → no.
    */
   BooleanTriState getState( DecryptRequest.DecryptionType dt )
   {
      if( dt == null )
      {
         return BooleanTriState.useDefault;
      }
      if( dt.name().equals( DecryptRequest.DecryptionType.password.name() ) )
      {
         return BooleanTriState.yes;
      }
      else
      {
         return BooleanTriState.no;
      }
   }

   /**
    * Applies the same mapping to the encryption type: null → useDefault, password → yes, anything
    * else → no.
    */
   BooleanTriState getState( EncryptRequest.EncryptionType et )
   {
      if( et == null )
      {
         return BooleanTriState.useDefault;
      }
      if( et.name().equals( EncryptRequest.EncryptionType.password.name() ) )
      {
         return BooleanTriState.yes;
      }
      else
      {
         return BooleanTriState.no;
      }
   }

   /**
    * Packs the encrypt parameters into an EncryptRequest. createZipArchiv becomes the
    * create-before-encrypt flag, and a null file array becomes an empty one.
    */
   @Override
   public boolean encrypt( String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder, BooleanTriState createZipArchiv, ProcessPolicy processPolicy, String licenceXML, String configurationXML )
   {

      EncryptRequest request = new EncryptRequest();
      request.setInputFiles( inputFile != null ? inputFile : new String[0] );
      request.setTargetFolderType( targetFolderType );
      request.setOutputFolder( outputFolder );
      request.setCreateZipArchivBeforeEncrypt( createZipArchiv );
      request.setProcessPolicy( processPolicy );
      request.setLicenceXML( licenceXML );
      request.setConfigurationXML( configurationXML );
      return encryptRequest( request );
   }

   /**
    * Follows the decryptRequest flow for the encrypt process. It rejects the request while
    * processing, may ask the switch question, and then does a replace fill or asks add-or-replace.
    * Configuration, view switch, licence and policy follow under the Document lock, and the frame
    * is shown after the lock is released.
    */
   @Override
   public boolean encryptRequest( EncryptRequest request )
   {
      LOG.info( "" );
      LOG.info( "*** EncryptRequest received ***" );
      LOG.trace( "Source : {}", Arrays.asList( request.getInputFiles() ) );
      if( this.signerFrame == null )
      {
         return false;
      }
      if( this.signerFrame.getClientView() == null )
      {
         return false;
      }
      boolean fillFormular = false;
      boolean showSigner = false;
      Document d = Document.getInstance();
      synchronized( d )
      {
         if( d.getCurrentFrameworkState().equals( FrameworkState.processing ) )
         {
            LOG.info("FrameworkState : processing -> Request abgelehnt. Nur bei FrameworkState online, cancelled, working wird ein neuer Request verarbeitet.");
            return fillFormular;
         }
         boolean filesExist = false;
         // Sind schon Files im Formular?
         ProcessI process = d.getProcessFactory().getProcess( EncryptProcess.PROCESS_NAME );
         if( process != null )
         {
            ProcessFormular processesFormular = d.getProcessFactory().getNewProcessesFormularInstance( process );
            // Only an EncryptProcessFormular with a non-empty selection counts as existing files.
            if( processesFormular instanceof EncryptProcessFormular && ( ( EncryptProcessFormular ) processesFormular ).getSelectedFiles() != null && !( ( EncryptProcessFormular ) processesFormular ).getSelectedFiles().isEmpty() )
            {
               filesExist = true;
            }
         }
         boolean isVisible = d.getFrame() != null && d.getFrame().isVisible();
         boolean startOtherProzess = false;
         ProcessName activeProcess = Utils.getActiveProcess();
         ProcessName encryptProcess = EncryptProcess.PROCESS_NAME;
         // The switch question is skipped when encrypt is already active, so a second encrypt
         // request falls through to the add-or-replace check.
         if( isVisible && activeProcess != null && !activeProcess.equals( RootProcessName.getInstance() ) && !activeProcess.equals( EncryptProcess.PROCESS_NAME ) )
         {
            LOG.info( "Frage: Wollen Sie den Prozess Verschluesseln starten und den aktuellen Prozess {} beenden?", activeProcess.getDisplayName() );
            int showAnswer = d.displayRedundantMessages( d.getFrame(), KEY_CHANGE_PROCESS, MessageFormat.format( Messages.getString( CHANGE_PROCESS_MESSAGE ), encryptProcess.getDisplayName(), activeProcess.getDisplayName() ), 2, JOptionPane.QUESTION_MESSAGE, false );
            switch( showAnswer )
            {
               case 0:
                  startOtherProzess = true;
                  LOG.info( "Ausgewaehlt: Ja, {} beenden und {} starten", activeProcess.getDisplayName(), encryptProcess.getDisplayName() );
                  break;
               default:
                  LOG.info( "Ausgewaehlt: {} nicht beenden.", activeProcess.getDisplayName() );
                  return fillFormular;
            }
         }
         // Any single failing condition here, for example state cancelled or an empty form, makes
         // the new files replace the form contents without asking.
         if( !isVisible || activeProcess == null || startOtherProzess || !filesExist || !d.getCurrentFrameworkState().equals( FrameworkState.working ) )
         {
            fillFormular = new EncryptProcessHelper().fillEncryptFormular( request.getSerialnumber(), request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), request.getCreateZipArchivBeforeEncrypt(), getState( request.getEncryptionType() ), true ) != null;
         }
         else
         {
            LOG.info( "Frage: Sie haben die Moeglichkeit, die ausgewaehlten Datei(en) hinzuzufuegen oder zu ersetzen?" );
            // Answer 0 adds, answer 1 replaces, and any other answer rejects the request and
            // returns false.
            int showAnswer = d.displayRedundantMessages( d.getFrame(), KEY_ADDFILE, 3, JOptionPane.QUESTION_MESSAGE, false );
            switch( showAnswer )
            {
               case 0:
                  LOG.info( "Ausgewaehlt: Dateien hinzufuegen..." );
                  fillFormular = new EncryptProcessHelper().fillEncryptFormular( request.getSerialnumber(), request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), request.getCreateZipArchivBeforeEncrypt(), getState( request.getEncryptionType() ), false ) != null;
                  break;
               case 1:
                  LOG.info( "Ausgewaehlt: Dateien ersetzen..." );
                  fillFormular = new EncryptProcessHelper().fillEncryptFormular( request.getSerialnumber(), request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), request.getCreateZipArchivBeforeEncrypt(), getState( request.getEncryptionType() ), true ) != null;
                  break;
               default:
                  LOG.info( "Ausgewaehlt abbrechen: Dateien hinzufuegen bzw. ersetzen." );
                  return fillFormular;
            }
         }
         // The side effects below run only when the helper returned a non-null formular.
         if( fillFormular )
         {
            setConfiguration( request.getConfigurationXML() );
            d.getProcessFactory().getProcessChoose().showProcess( EncryptProcess.PROCESS_NAME );
            d.getProductFunctions().loadDynamicLicence( request.getLicenceXML() );
            this.signerFrame.setupProcessPolicy( request.getProcessPolicy() );
         }
      }
      if( fillFormular )
      {
         showSigner = showSigner();
      }

      LOG.info( "Verschluesselung anzeigen : {} : {}", showSigner, d.getCurrentFrameworkState() );
      return showSigner;
   }

   /**
    * Builds a SignRequest from the parameters. Advanced PDF location and XML signature type are
    * not parameters here, so the request carries the SignRequest defaults for them.
    */
   @Override
   public boolean sign( String serialnumber, String[] inputFile, TargetFolderType targetFolderType, String outputFolder, SignatureType signatureType, PDFSignatureType pdfSignatureType, String advancedPDFReason, BooleanTriState createTimestamp, ProcessPolicy processPolicy, String licenceXML, String configurationXML )
   {
      LOG.info( "Boreum received Parameter -> create SignRequest with Parameter..." );
      SignRequest signRequest = new SignRequest();
      signRequest.setInputFiles( inputFile != null ? inputFile : new String[0] );
      signRequest.setTargetFolderType( targetFolderType );
      signRequest.setOutputFolder( outputFolder );
      signRequest.setSignatureType( signatureType );
      signRequest.setPdfSignatureType( pdfSignatureType );
      signRequest.setAdvancedPDFReason( advancedPDFReason );
      signRequest.setCreateTimestamp( createTimestamp );
      signRequest.setProcessPolicy( processPolicy );
      signRequest.setLicenceXML( licenceXML );
      signRequest.setConfigurationXML( configurationXML );

      return signRequest( signRequest );
   }

   /**
    * Follows the decryptRequest flow for signing. The helper additionally receives signature type,
    * PDF signature type, advanced PDF reason and location, XML signature type and the timestamp
    * flag. Its final boolean again means replace when true and add when false.
    */
   @Override
   public boolean signRequest( SignRequest signRequest )
   {
      LOG.info( "" );
      LOG.info( "*** SignRequest received ***" );
      LOG.trace( "Source : {}", Arrays.asList( signRequest.getInputFiles() ) );
      if( this.signerFrame == null )
      {
         return false;
      }
      if( this.signerFrame.getClientView() == null )
      {
         return false;
      }
      boolean showSigner = false;

      boolean fillFormular = false;
      Document d = Document.getInstance();
      synchronized( d )
      {
         if( d.getCurrentFrameworkState().equals( FrameworkState.processing ) )
         {
            LOG.info("FrameworkState : processing -> Request abgelehnt. Nur bei FrameworkState online, cancelled oder working wird ein neuer Request bearbeitet.");
            return fillFormular;
         }
         boolean filesExist = false;
         // Sind schon Files im Formular?
         ProcessI process = d.getProcessFactory().getProcess( SignProcess.PROCESS_NAME );
         // A missing sign process leaves filesExist false, and that alone leads to the direct
         // replace fill below.
         if( process != null )
         {
            ProcessFormular processesFormular = d.getProcessFactory().getNewProcessesFormularInstance( process );
            if( processesFormular instanceof SignProcessFormular && ( ( SignProcessFormular ) processesFormular ).getSelectedFiles() != null && !( ( SignProcessFormular ) processesFormular ).getSelectedFiles().isEmpty() )
            {
               filesExist = true;
            }
         }
         boolean isVisible = d.getFrame() != null && d.getFrame().isVisible();
         boolean startOtherProzess = false;
         ProcessName activeProcess = Utils.getActiveProcess();
         ProcessName signProcess = SignProcess.PROCESS_NAME;
         // The question is asked only when a non-root process other than sign is shown in a
         // visible frame.
         if( isVisible && activeProcess != null && !activeProcess.equals( RootProcessName.getInstance() ) && !activeProcess.equals( SignProcess.PROCESS_NAME ) )
         {
            LOG.info( "Frage: Wollen Sie den Prozess Signieren starten und den aktuellen Prozess {} beenden?", activeProcess.getDisplayName() );
            int showAnswer = d.displayRedundantMessages( d.getFrame(), KEY_CHANGE_PROCESS, MessageFormat.format( Messages.getString( CHANGE_PROCESS_MESSAGE ), signProcess.getDisplayName(), activeProcess.getDisplayName() ), 2, JOptionPane.QUESTION_MESSAGE, false );
            switch( showAnswer )
            {
               case 0:
                  startOtherProzess = true;
                  LOG.info( "Ausgewaehlt: Ja, {} beenden und {} starten", activeProcess.getDisplayName(), signProcess.getDisplayName() );
                  break;
               default:
                  LOG.info( "Ausgewaehlt: {} nicht beenden.", activeProcess.getDisplayName() );
                  return fillFormular;
            }
         }
         // Logs the framework state so the log shows which condition led to the direct fill.
         if( !isVisible || activeProcess == null || startOtherProzess || !filesExist || !d.getCurrentFrameworkState().equals( FrameworkState.working ) )
         {
            LOG.info( "Default : SignFormular ausfuellen... {}", d.getCurrentFrameworkState() );
            fillFormular = new SignProcessHelper().fillSignFormular( signRequest.getSerialnumber(), signRequest.getInputFiles(), signRequest.getTargetFolderType(), signRequest.getOutputFolder(), signRequest.getSignatureType(), signRequest.getPdfSignatureType(), signRequest.getAdvancedPDFReason(), signRequest.getAdvancedPDFLocation(), signRequest.getXmlSignatureType(), signRequest.getCreateTimestamp(), true ) != null;
            LOG.info( "SignFormular ausgefuellt: {}", fillFormular );
         }
         else
         {
            LOG.info( "Frage: Sie haben die Moeglichkeit, die ausgewaehlten Datei(en) hinzuzufuegen oder zu ersetzen?" );
            // Answer 0 appends to the form, answer 1 replaces its files, and any other answer
            // cancels with false.
            int showAnswer = d.displayRedundantMessages( d.getFrame(), KEY_ADDFILE, 3, JOptionPane.QUESTION_MESSAGE, false );
            switch( showAnswer )
            {
               case 0:
                  LOG.info( "Ausgewaehlt: Dateien hinzufuegen..." );
                  fillFormular = new SignProcessHelper().fillSignFormular( signRequest.getSerialnumber(), signRequest.getInputFiles(), signRequest.getTargetFolderType(), signRequest.getOutputFolder(), signRequest.getSignatureType(), signRequest.getPdfSignatureType(), signRequest.getAdvancedPDFReason(), signRequest.getAdvancedPDFLocation(), signRequest.getXmlSignatureType(), signRequest.getCreateTimestamp(), false ) != null;
                  LOG.info( "Dateien hinzugefuegt : {}", fillFormular );
                  break;
               case 1:
                  LOG.info( "Ausgewaehlt: Dateien ersetzen..." );
                  fillFormular = new SignProcessHelper().fillSignFormular( signRequest.getSerialnumber(), signRequest.getInputFiles(), signRequest.getTargetFolderType(), signRequest.getOutputFolder(), signRequest.getSignatureType(), signRequest.getPdfSignatureType(), signRequest.getAdvancedPDFReason(), signRequest.getAdvancedPDFLocation(), signRequest.getXmlSignatureType(), signRequest.getCreateTimestamp(), true ) != null;
                  LOG.info( "Dateien sind ersetzt : {}", fillFormular );
                  break;
               default:
                  LOG.info( "Ausgewaehlt abbrechen: Dateien hinzufuegen bzw. ersetzen." );
                  return fillFormular;
            }
         }
         // setConfiguration resets the process factory's properties from Config before showProcess
         // switches to the sign view.
         if( fillFormular )
         {
            LOG.trace( "Nutze Konfiguration ..." );
            setConfiguration( signRequest.getConfigurationXML() );
            d.getProcessFactory().getProcessChoose().showProcess( SignProcess.PROCESS_NAME );

            LOG.trace( "Nutze dynamische Lizense ..." );
            // load global dynamic licence
            d.getProductFunctions().loadDynamicLicence( signRequest.getLicenceXML() );
            this.signerFrame.setupProcessPolicy( signRequest.getProcessPolicy() );
         }
         LOG.debug( "SignFormular : {}", fillFormular );
      }
      if( fillFormular )
      {
         // Reached only after a successful fill; the frame is raised outside the lock.
         showSigner = showSigner();
      }
      LOG.info( "Signieren anzeigen : {} : {}", showSigner, d.getCurrentFrameworkState() );
      return showSigner;
   }

   /**
    * With setGUIVisible false, the splash screen is hidden and the font size updated, but the
    * frame is not made visible; with true, the frame is brought forward. Returns false only when
    * the frame or its client view is missing, otherwise true.
    */
   @Override
   public boolean start( boolean setGUIVisible )
   {
      if( this.signerFrame == null )
      {
         return false;
      }
      if( this.signerFrame.getClientView() == null )
      {
         return false;
      }

      if( !setGUIVisible )
      {
         this.signerFrame.setSplashScreenVisible( false );
         GUIUtils.updateFontSizeFromConfig();
         return true;
      }

      showSigner();
      return true;
   }

   /**
    * Builds a VerifyRequest; unlike the other entry points, it takes no serial number.
    */
   @Override
   public boolean verify( String[] inputFile, TargetFolderType targetFolderType, String outputFolder, ProcessPolicy processPolicy, String licenceXML, String configurationXML )
   {
      VerifyRequest request = new VerifyRequest();
      request.setInputFiles( inputFile != null ? inputFile : new String[0] );
      request.setTargetFolderType( targetFolderType );
      request.setOutputFolder( outputFolder );
      request.setProcessPolicy( processPolicy );
      request.setLicenceXML( licenceXML );
      request.setConfigurationXML( configurationXML );
      return verifyRequest( request );
   }

   /**
    * Follows the same flow as the other request handlers, with one extra case: when the verify
    * form already has files and the framework state is finished, the user is asked whether the new
    * files should replace the current result.
    */
   @Override
   public boolean verifyRequest( VerifyRequest request )
   {
      LOG.info( "" );
      LOG.info( "*** VerifyRequest received ***" );
      LOG.trace( "Source : {}", Arrays.asList( request.getInputFiles() ) );
      if( this.signerFrame == null )
      {
         return false;
      }
      if( this.signerFrame.getClientView() == null )
      {
         return false;
      }
      boolean showSigner = false;
      boolean fillFormular = false;
      Document d = Document.getInstance();
      synchronized( d )
      {
         if( d.getCurrentFrameworkState().equals( FrameworkState.processing ) )
         {
            LOG.info("FrameworkState : processing -> Request abgelehnt. Nur bei FrameworkState online, cancelled oder working wird ein neuer Request verarbeitet.");
            return fillFormular;
         }
         boolean filesExist = false;
         // Sind schon Files im Formular?
         ProcessI process = d.getProcessFactory().getProcess( VerifyProcess.PROCESS_NAME );
         if( process != null )
         {
            ProcessFormular processesFormular = d.getProcessFactory().getNewProcessesFormularInstance( process );
            if( processesFormular instanceof VerifyProcessFormular && ( ( VerifyProcessFormular ) processesFormular ).getSelectedFiles() != null && !( ( VerifyProcessFormular ) processesFormular ).getSelectedFiles().isEmpty() )
            {
               filesExist = true;
            }
         }
         boolean isVisible = d.getFrame() != null && d.getFrame().isVisible();
         boolean startOtherProzess = false;
         ProcessName activeProcess = Utils.getActiveProcess();
         ProcessName verifyProcess = VerifyProcess.PROCESS_NAME;
         // The switch question is skipped when verify is already active or only the root view is
         // shown.
         if( isVisible && activeProcess != null && !activeProcess.equals( RootProcessName.getInstance() ) && !activeProcess.equals( VerifyProcess.PROCESS_NAME ) )
         {
            LOG.info( "Frage: Wollen Sie den Prozess Validieren starten und den aktuellen Prozess {} beenden?", activeProcess.getDisplayName() );
            int showAnswer = d.displayRedundantMessages( d.getFrame(), KEY_CHANGE_PROCESS, MessageFormat.format( Messages.getString( CHANGE_PROCESS_MESSAGE ), verifyProcess.getDisplayName(), activeProcess.getDisplayName() ), 2, JOptionPane.QUESTION_MESSAGE, false );
            switch( showAnswer )
            {
               case 0:
                  startOtherProzess = true;
                  LOG.info( "Ausgewaehlt: Ja, {} beenden und {} starten", activeProcess.getDisplayName(), verifyProcess.getDisplayName() );
                  break;
               default:
                  LOG.info( "Ausgewaehlt: {} nicht beenden.", activeProcess.getDisplayName() );
                  return fillFormular;
            }
         }
         if( !isVisible || activeProcess == null || startOtherProzess || !filesExist || !d.getCurrentFrameworkState().equals( FrameworkState.working ) )
         {
            // This extra question is reached only inside the fallback branch, so it applies when
            // the state is finished rather than working. Answer 0 replaces the files, and any
            // other answer rejects the request. Example: visible frame, verify active, files
            // selected, state finished → question; the same form in state online → direct replace.
            if( isVisible && activeProcess != null && !startOtherProzess && filesExist && d.getCurrentFrameworkState().equals( FrameworkState.finished ) )
            {
               LOG.info( "Es wurden neue Dateien zum Validierungsdienst uebergeben.Moechten Sie diese Dateien uebernehmenund das aktuelle Validierungsergebnis verwerfen?" );
               int showAnswer = d.displayRedundantMessages( d.getFrame(), "replaceverifyfile", 2, JOptionPane.QUESTION_MESSAGE, false );
               switch( showAnswer )
               {
                  case 0:
                     LOG.info( "Ausgewaehlt: Dateien uebernehmen und aktuelle Validierungsergebnis verwerfen." );
                     // VerifyProcessHelper is called statically, while the other helpers are
                     // created per call.
                     fillFormular = VerifyProcessHelper.fillVerifyFormular( request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), true ) != null;
                     break;
                  default:
                     LOG.info( "Ausgewaehlt: Dateien nicht uebernehmen." );
                     return fillFormular;
               }
            }
            else
            {
               // Every other fallback case replaces the verify form's files without asking.
               fillFormular = VerifyProcessHelper.fillVerifyFormular( request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), true ) != null;
            }
         }
         else
         {
            LOG.info( "Frage: Sie haben die Moeglichkeit, die ausgewaehlten Datei(en) hinzuzufuegen oder zu ersetzen?" );
            // The add-or-replace question applies only in working state, as for the other
            // processes.
            int showAnswer = d.displayRedundantMessages( d.getFrame(), KEY_ADDFILE, 3, JOptionPane.QUESTION_MESSAGE, false );
            switch( showAnswer )
            {
               case 0:
                  LOG.info( "Ausgewaehlt: Dateien hinzufuegen..." );
                  fillFormular = VerifyProcessHelper.fillVerifyFormular( request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), false ) != null;
                  break;
               case 1:
                  LOG.info( "Ausgewaehlt: Dateien ersetzen..." );
                  fillFormular = VerifyProcessHelper.fillVerifyFormular( request.getInputFiles(), request.getTargetFolderType(), request.getOutputFolder(), true ) != null;
                  break;
               default:
                  LOG.info( "Ausgewaehlt abbrechen: Dateien hinzufuegen bzw. ersetzen." );
                  return fillFormular;
            }
         }
         // The verify view is shown with the request's configuration, licence and policy applied.
         if( fillFormular )
         {
            setConfiguration( request.getConfigurationXML() );
            d.getProcessFactory().getProcessChoose().showProcess( VerifyProcess.PROCESS_NAME );
            d.getProductFunctions().loadDynamicLicence( request.getLicenceXML() );
            this.signerFrame.setupProcessPolicy( request.getProcessPolicy() );
         }
      }
      if( fillFormular )
      {
         showSigner = showSigner();
      }
      LOG.info( "Validieren anzeigen : {} : {}", showSigner, d.getCurrentFrameworkState() );
      return showSigner;
   }

   /**
    * Persists the current process settings and then hides the frame. The factory's properties are
    * copied into Config and stored, then read back into the factory, so both hold the stored
    * values. Does nothing when there is no frame.
    */
   @Override
   public void hide()
   {
      if( this.signerFrame != null )
      {
         // setze properties
         ProcessFactory processFactory = Document.getInstance().getProcessFactory();
         XMLProperties properties = processFactory.getProperties();
         Config.getInstance().setProcessProperties( properties );
         Config.getInstance().storeDefault( false );
         processFactory.setProperties( Config.getInstance().getProcessProperties() );
         // mach unsichtbar
         this.signerFrame.setVisible( false );
      }
   }

   /**
    * Delegates straight to the client view, without the null checks and state waiting that the
    * other card methods use.
    */
   public boolean reinitCards()
   {
      return signerFrame.getClientView().reinitCards();
   }

   /**
    * Applies a configuration to the shared Config and the process factory. When
    * enableGeneralIntegratedWS().useInProcess() is true, Config is first initialised again against
    * the frame, and the factory then takes Config's process properties. A non-empty XML string is
    * checked and, if accepted, loaded; null or empty XML keeps the configuration as it is.
    */
   private void setConfiguration( String configurationXML )
   {
      LOG.info( "" );
      if( Document.getInstance().getProductFunctions().enableGeneralIntegratedWS().useInProcess() )
      {
         Config.init( Document.getInstance().getFrame(), false );
      }
      ProcessFactory processFactory = Document.getInstance().getProcessFactory();
      processFactory.setProperties( Config.getInstance().getProcessProperties() );
      // unmarshall
      if( configurationXML != null && !configurationXML.isEmpty() )
      {
         InputStream isConfig = null;
         try
         {
            // The XML string is turned into UTF-8 bytes and read from memory.
            isConfig = new ByteArrayInputStream( configurationXML.getBytes( StandardCharsets.UTF_8 ) );
            Config config = Config.getInstance();
            // The check consumes a stream, so that stream is closed and a second one is built from
            // the same UTF-8 bytes for load.
            if( config.checkConfigFile( isConfig ) )
            {
               isConfig.close();
               isConfig = new ByteArrayInputStream( configurationXML.getBytes( StandardCharsets.UTF_8 ) );
               config.load( isConfig );
               // After loading, the properties go from Config to the factory and back into Config,
               // and listeners are then told of the change.
               processFactory.setProperties( config.getProcessProperties() );
               XMLProperties properties = processFactory.getProperties();
               config.setProcessProperties( properties );
               config.fireConfigChangedEvent();
            }
         }
         catch( IOException | HeadlessException e )
         {
            // continue with default config
         }
         finally
         {
            // Closes whichever stream is current; closing a ByteArrayInputStream has no effect, so
            // an IOException here is ignored.
            if( isConfig != null )
            {
               try
               {
                  isConfig.close();
               }
               catch( IOException e1 )
               {
               }
            }
         }
      }
      // set after load config
      if( Document.getInstance().getProductFunctions().enableGeneralIntegratedWS().useInProcess() )
      {
         // With useInProcess this sync and change event happen even when no XML was given, so
         // listeners see the configuration that Config.init set up.
         processFactory.setProperties( Config.getInstance().getProcessProperties() );
         XMLProperties properties = processFactory.getProperties();
         Config.getInstance().setProcessProperties( properties );
         Config.getInstance().fireConfigChangedEvent();
      }
   }
}
