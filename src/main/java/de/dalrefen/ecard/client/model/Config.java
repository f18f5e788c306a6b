package de.dalrefen.ecard.client.model;

import de.dalrefen.debug_mode.DebugLevel;
import de.dalrefen.debug_mode.DebugMode;
import de.dalrefen.debug_mode.exception.LogFileException;
import de.dalrefen.ecard.client.GUIClientStarter;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.gui.FontSize;
import de.dalrefen.ecard.client.gui.dialog.ErrorDialog;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.dalrefen.gov2.jca_provider.OCFProvider;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.server.ProxyServer;
import de.drariren.mcard.jce.sig.delegate.JCEDelegateMCardBCProvider;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * This class is used to save the user-configuration. The configuration is stored
 * in an xml file in the folder given by the system property "BoreumConfigFolder"
 * or, if not set, in the user's home directory.
 * 
 * To access the configuration use the static method getInstance().
 */
public class Config {
  
  public static final String BOREUM_XML = "boreum.xml";
  
  /**
   * The Boreum.xml filename for integrated Enterprise.
   */
  private static final String BOREUM_IE_XML = "boreumIE.xml";
  
  /**
   * The Boreum.xml filename for Stand alone.
   */
  private static final String BOREUM_WE_XML = "boreumWE.xml";
  
  private static final Logger LOG = LogManager.getLogger(Config.class);
  
  /**
   * SimpleDateFormat keeps mutable state, and the singleton shares this instance, so
   * formatTimeDate calls from several threads need outside synchronisation.
   */
  private final DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmm");

  /**
   * The singleton instance.
   */
  private static Config instance;
  /**
   * List of all registered listener.
   */
  private final ArrayList<ConfigListener> listeners = new ArrayList<>();
  /**
   * Server proxy.
   */
  private ProxyServer proxyServer = new ProxyServer();
  /**
   * Set of all suppressed redundant dialogs.
   */
  private final Set<String> suppressedRedundantDialogs = new HashSet<>();
  
  /**
   * The configuration file. (Default: BOREUM_XML)
   */
  private static File configFile;
  
  private static Long period = null;
  
  private static Boolean usePeriod = null;

  private static String licenceName;

  private String protocolFile = "";
  private DebugLevel protocolLevel = DebugLevel.none;
  private XMLProperties processProperties = new XMLProperties(true);
  
  private Locale locale = Locale.GERMAN;
  
  private String configDialogSize;
  
  private Component parent;

  private List<SubsequentProcess> subsequentProcessList = new ArrayList<>();

  private boolean navigationInvisible = false;
  
  private boolean filterConfiguration = false;
  
  public static String getSecurityProviderName() {
    return "BC";
  }
  
  /**
   * Each insertProviderAt(…, 1) pushes the providers already installed one position down. When OCF
   * and BC are both missing, BC ends up ahead of OCF, and the delegate provider goes ahead of
   * both. The JSSE provider is appended at the end. If a provider with the same name is already
   * installed, the JCA leaves the list unchanged, so repeated calls do not add duplicates by name.
   */
  public static final Provider getSecurityProvider() {
    LOG.trace("");
    if (Security.getProvider("OCF") == null) {
      Security.insertProviderAt(new OCFProvider(),1);
    }
    if (Security.getProvider("BC") == null) {
      Security.insertProviderAt(new BouncyCastleProvider(),1);
    }
    JCEDelegateMCardBCProvider delegateProvider = new JCEDelegateMCardBCProvider();
    Provider jsseProvider = new BouncyCastleJsseProvider(false, delegateProvider);
    Security.insertProviderAt(delegateProvider,1);
    Security.addProvider(jsseProvider);
    LOG.trace("");
    // Returns whatever provider is registered under the name "BC", looked up after all insertions.
    return Security.getProvider(getSecurityProviderName());
  }

  /**
   * Create the configuration, initialize all needed variables and load the
   * configuration file. This constructor is private for singleton.
   * @param fileName the file name.
   */
  private Config(Component parent, String fileName, boolean filterConfiguration) {
    LOG.trace("config file name : {}", fileName);
    
    if (fileName == null) {
      throw new IllegalArgumentException("fileName cannot be null.");
    }
    
    this.parent = parent;
    this.filterConfiguration  = filterConfiguration;

    LOG.debug(System.getProperties());

    LOG.info("config folder: {}", System.getProperty("BoreumConfigFolder", System.getProperty("user.home")));

    // configFile is static, so every instance shares it, and storeDefault and resetInstance use
    // the last value set here.
    configFile = new File(System.getProperty("BoreumConfigFolder", System.getProperty("user.home")), fileName);

    LOG.info("config file: {}", configFile);

    // With no file, only the subsequent processes are set up. The proxy is not handed to
    // SignerValidationProcessor, and initDebugMode is not called.
    if (!configFile.exists()) {
      
      LOG.info("config file does not exist.");
      
      // Wenn die Konfiguration nicht gefunden worden ist, 
      // muessen Subsequent Prozesse geladen werden.
      subsequentProcessList = SubsequentProcessFactory.loadSubsequentProcess(new XMLProperties());
      // Konfigurations-Datei nicht vorhanden, laden abgebrochen.
      return;
    }
    
    // Only an IOException is caught here. An unknown font or protocol level name in the file ends
    // the constructor with an IllegalArgumentException.
    try (InputStream in = new FileInputStream(configFile)) {
      LOG.trace("load ... {}", configFile);
      // load configuration
      load(in);
    } catch (IOException ex) {
      LOG.warn("could not load file. {}", configFile);
    }
    
    LOG.trace("done config : {}", fileName);
  }
  
  public File getConfigFile() {
    LOG.trace(configFile);
    
    return configFile;
  }

  /**
   * Get the configuration instance.
   * @return the configuration instance.
   * @throws RuntimeException if the configuration has not been initialized.
   */
  public static Config getInstance() {
    LOG.trace("");
    if (instance == null) {
      throw new RuntimeException("Config must be init before use.");
    }
    return instance;
  }
  
  public static Config resetInstance() {

    LOG.trace("");
    
    // init must have run first, because instance and configFile are dereferenced here. Only the
    // file name is kept, and the folder is resolved again from BoreumConfigFolder. Listeners,
    // suppressed dialogs and runtime changes on the old instance are not carried over.
    instance = new Config(instance.parent, configFile.getName(), instance.filterConfiguration);
    return instance;
  }
  
  public static void init(Component parent, boolean filterConfiguration) {
    LOG.trace("init Config Instance...");
    
    // This overload is a no-op once an instance exists. The file is chosen in this order:
    // boreumIE.xml when the integrated WS function is editable, boreumWE.xml when the
    // configuration may not be saved, and boreum.xml otherwise.
    if (instance != null) {
      LOG.trace("Config Instance ist schon vorhanden : {}", instance.getConfigFile().getName());
      return;
    }
    
    if (Document.getInstance().getProductFunctions().enableGeneralIntegratedWS().isEditable()) {
        LOG.trace(BOREUM_IE_XML);
        instance = new Config(parent, BOREUM_IE_XML, filterConfiguration);
    } else {
        if (!Document.getInstance().isSaveConfig()) {
            LOG.trace(BOREUM_WE_XML);
            // Wenn das CONFIG-File nicht gespeichert werden darf, so nimm 
            // den behelfsname "boreumWE.xml" (WE = Windows Explorer/Kontextmenu)
            instance = new Config(parent, BOREUM_WE_XML, filterConfiguration);
        } else {
            LOG.trace(BOREUM_XML);
            LOG.debug("try new Config : {} ", BOREUM_XML);
            instance = new Config(parent, BOREUM_XML, filterConfiguration);
        }
    }
  }
  
  public static void init(Component parent, String filename) {
    LOG.trace("init : {}", filename);
    
    // Unlike the other init, this always replaces an existing instance and always turns filtering
    // off.
    instance = new Config(parent, filename, false);
  }
  
  /**
   * Load the configuration from the stream. That will also set all configuration
   * values like proxy, protocol, process-properties etc.
   * @param in InputStream to load from.
   * @return true if successful.
   * @throws IOException 
   */
  public boolean load(InputStream in) throws IOException {
    LOG.trace("try load ...");
    boolean returnValue = true;
    
    XMLProperties props = new XMLProperties(true);
    props.loadFromXML(in);
    LOG.trace("props : {}", props.stringPropertyNames());
    getProxyProperties(props);
    LOG.trace("proxy props : {}", SignerValidationProcessor.getInstance().getProxyConfiguration());

    getProtocolProperties(props);

    String dialogIds = props.getProperty("suppressedRedundantDialogs");
    // Ids are added to the set and nothing is cleared first, so ids from an earlier load remain.
    // Empty tokens are skipped by StringTokenizer.
    if (dialogIds != null) {
      StringTokenizer tokens = new StringTokenizer(dialogIds, ",");
      while (tokens.hasMoreTokens()) {
        suppressedRedundantDialogs.add(tokens.nextToken());
      }
    }
    
    XMLProperties tempProcessProperties = props.getPropertiesForNode("process");
    // Merges the file's process node into the existing processProperties with an empty prefix.
    // loadInit instead starts a new object and uses the "process" prefix.
    processProperties.addAll("", tempProcessProperties);
    if (props.getProperty("user.language") != null) {
      // The language code alone builds the Locale, so a match needs an available locale with that
      // language and no country. An unmatched code keeps the previous locale, which defaults to
      // German.
      Locale tempLocale = new Locale(props.getProperty("user.language"));
      Locale[] availableLocales = Locale.getAvailableLocales();
      // check if locale is available in program
      for (Locale availablelocale : availableLocales) {
        if (availablelocale.equals(tempLocale)) {
          locale = tempLocale;
          break;
        }
      }
    }
    configDialogSize = props.getProperty("config.dialog.size");
    String property = props.getProperty("user.font");
    if (property != null) {
        // FontSize.valueOf needs the exact constant name and throws on anything else. A missing
        // entry falls back to SMALL.
        Document.getInstance().setFontSize(FontSize.valueOf(property));
    } else {
      Document.getInstance().setFontSize(FontSize.SMALL);
    }
    
    if (props.getProperty("navigation_invisible") != null) {
      // Any value other than "true" (case ignored) yields false.
      navigationInvisible = Boolean.parseBoolean(props.getProperty("navigation_invisible"));
    }

    /*
     * Subsequent Process ist nur bei "BaseFuctions" sichtbar
     */
    if (!Document.getInstance().getProductFunctions().enableGeneralActionsSettingsSubsequentProcess().isVisible()) {
      // nichts mehr zu tun. StorageLocation und "Subsequent-Process" nicht
      // bearbeitbar.
    } else {
      // Ladet die gespeicherte Subsequent-Prozesse aus der XML-Datei:
      subsequentProcessList = SubsequentProcessFactory.loadSubsequentProcess(props);
      // Wurde dabei ein NONEProcess (Nachfolgearbeit ohne) erstellt, so wird
      // dieser allen Prozessen als "SubsequentProcess" uebergeben.
      if (SubsequentProcessFactory.createdNONEProcess()) {
        // Es wurde ein NONEProcess erstellt:
        for (ProcessI process : Document.getInstance().getProcessFactory().getProcesses()) {
          process.setSubsequentProcessUID(SubsequentProcessFactory.getNONEProcessUID());
          // Damit im Nachhinein auch das sichtbare Feld geaendert wird:
          processProperties.setProperty(process.getProcessName().getName() //
                  + "/subsequent_process_uid", SubsequentProcessFactory.getNONEProcessUID());
        }
      }
    }
    
    // Loest ein erneutes Setzen der DebugInformation aus
    initDebugMode();
    
    LOG.trace("done load.");
    return returnValue;
  }

  /**
   * Load nur zu Begin wo "General.ActionsSettingsUserInterface.Options.IntegrationType" 
   * noch nicht von der Config vorbelegt worden ist.
   * @param in InputStream to load from.
   * @return true if successful.
   * @throws IOException 
   */
  public boolean loadInit(InputStream in) throws IOException {
    LOG.trace("");
    boolean returnValue = true;
    
    XMLProperties props = new XMLProperties(true);
    props.loadFromXML(in);
    XMLProperties tempProcessProperties = props.getPropertiesForNode("process");
    processProperties = new XMLProperties(true);
    processProperties.addAll("process", tempProcessProperties);
    getProxyProperties(props);

    getProtocolProperties(props);
    if (props.getProperty("user.language") != null) {
      Locale tempLocale = new Locale(props.getProperty("user.language"));
      Locale[] availableLocales = Locale.getAvailableLocales();
      // check if locale is available in program
      for (Locale availablelocale : availableLocales) {
        if (availablelocale.equals(tempLocale)) {
          locale = tempLocale;
          break;
        }
      }
    }
    String property = props.getProperty("user.font");
    if (property != null) {
        Document.getInstance().setFontSize(FontSize.valueOf(property));
    } else {
      Document.getInstance().setFontSize(FontSize.SMALL);
    }
    
    if (props.getProperty("navigation_invisible") != null) {
      navigationInvisible = Boolean.parseBoolean(props.getProperty("navigation_invisible"));
    }

    if (Document.getInstance().getProductFunctions()
            .enableGeneralActionsSettingsSubsequentProcess().isVisible()) {
      subsequentProcessList = new ArrayList<>();
      subsequentProcessList = SubsequentProcessFactory.loadSubsequentProcess(props);
    }
    
    // remove state from last start
    suppressedRedundantDialogs.clear();

    // set up debugging
    initDebugMode();

    return returnValue;
  }

  /**
   * Lesen der Protokoll-Konfiguration
   * @param props
   */
  private void getProtocolProperties(XMLProperties props) {
    LOG.trace("");
    Properties protocolProperties = props.getPropertiesForNode("protocol");

    /* PROTOCOL FILE */
    LOG.trace("protocol : '{}'", protocolProperties);
    
    String protocolF = protocolProperties.getProperty("file");
    
    LOG.trace("protocol/file: '{}'", protocolF);
    
    // A value that still contains the placeholder "@LOG_PATH@" is treated like a missing one.
    if (protocolF != null && !protocolF.isEmpty() && !protocolF.contains("@LOG_PATH@")) {
      protocolFile = protocolF;
      LOG.trace("config protocol/file: '{}'", protocolFile);
    } else {
    /**
     * Identifies the temporary directory by the JRE property
     * java.io.tmpdir Returns the path of the temporary file directory. This
     * directory is typically used by the process to store temporary files.
     * This property is set to the standard temporary folder on Microsoft
     * Windows systems: C:/Users/<userid>/AppData/Local/Temp/ / Linux, Unix
     * and Mac OS X: /tmp
     */
    String protocolDir = System.getProperty("java.io.tmpdir");
    LOG.trace("protocol dir: {}", protocolDir);      
    // The fixed subfolder inside the temp folder, with forward slashes.
    protocolFile = new File(protocolDir, "Drariren KG").getPath().replace("\\", "/") + "/";
      LOG.trace("default protocol/file: '{}'", protocolFile);
    }

    /* PROTOCOL LEVEL */
    final String debugLevel = protocolProperties.getProperty("level");

    LOG.trace("protocol/level: '{}'", debugLevel);

    if (debugLevel == null || debugLevel.isEmpty()) {
      /* Default Wert */
      protocolLevel = DebugLevel.none;
      LOG.trace("default protocol/level: {}", protocolLevel);

    } else {
      // The level must match a DebugLevel constant name exactly, otherwise valueOf throws. Null or
      // empty means none.
      protocolLevel = DebugLevel.valueOf(debugLevel);
      LOG.trace("config protocol/level: '{}'", protocolLevel);
    }
  }

  /**
   * Holt die Proxy-Einstellungen aus der Konfiguration
   */
  private void getProxyProperties(XMLProperties props) {
    LOG.trace("try proxy properties ...");
    LOG.trace("proxyServer : {}", proxyServer);
    // Each load starts from a new ProxyServer, so settings missing from the file are not taken
    // over from the previous one.
    proxyServer = new ProxyServer();
    // Get properties
    Properties proxyProperties = props.getPropertiesForNode("proxy");
    LOG.debug("proxy in XML : {}", proxyProperties.stringPropertyNames());
    proxyServer.setHost(proxyProperties.getProperty("host"));
    proxyServer.setPort(proxyProperties.getProperty("port"));
    proxyServer.setUsername(proxyProperties.getProperty("user"));
    proxyServer.setPasswordFromConfig(proxyProperties.getProperty("password"));
    proxyServer.setNoProxyHost(proxyProperties.getProperty("nonProxyHosts"));
    LOG.trace("proxyServer from XML : {}", proxyServer);
    String autoConfigUrlProperty = proxyProperties.getProperty("autoConfigUrl");
    LOG.trace("autoConfigUrlProperty : {}", autoConfigUrlProperty);

    // das soll nur aufgerufen werden, wenn die <autoConfigUrl> in der
    // <proxy>-Section in XML-Datei angegeben ist:
    if (autoConfigUrlProperty != null && !autoConfigUrlProperty.isEmpty()) {
      LOG.trace("");
      // dann aktualisiere die proxyServer Klasse:
      proxyServer.setAutoConfigUrl(autoConfigUrlProperty);
      LOG.trace("proxyServer from XML : {}", proxyServer);

      // Lies die URL des Validierungsdienstes aus der Konfiguration:
      String validationUrl = null;
      // A NullPointerException anywhere in this chain of nodes is treated as "no validation URL".
      try {
        validationUrl = props.getPropertiesForNode("process")
          .getPropertiesForNode("verify")
          .getPropertiesForNode("verificationserver")
          .getProperty("url");
        LOG.trace("validationUrl : {}", validationUrl);
      } catch (NullPointerException npe) {
        LOG.trace("validationUrl : {}", validationUrl);
      }

      if (validationUrl != null && !validationUrl.isEmpty()) {
        LOG.trace("");
        LOG.debug("proxy for validation-url... : {} ", validationUrl);
        String error = proxyServer.evalAutoConfigUrl(validationUrl);
        if (error != null) {
          LOG.error("validation-url: {}", error);
          // Any non-null parent must be a GUIClientStarter, or the cast fails. The splash screen
          // is hidden while the error dialog is shown and is shown again afterwards.
          if (parent != null) {
            ((GUIClientStarter) parent).setSplashScreenVisible(false);
          }
          // automatisch konfigurierter Validierungsdienst kann nicht
          // ausgewertet werden.
          LOG.debug("show error : dialog.error.pac.eval.message");
          ErrorDialog.showDialog(null, "error.pac",
                  Messages.getString("dialog.error.pac.eval.message"), error);
          if (parent != null) {
            ((GUIClientStarter) parent).setSplashScreenVisible(true);
          }
        } else {
          LOG.trace("proxyServer.evalAutoConfigUrl : OK.");
        }
        
      } else {
        // wenn die Verificationserver url leer ist, dann konnte
        // die automatische Konfiguration nicht ausgewertet werden
        if (parent != null) {
          LOG.trace("");
          ((GUIClientStarter) parent).setSplashScreenVisible(false);
          LOG.debug("Einstellungen/Validierung/Validierungsdienst ist nicht konfiguriert.");
          ((GUIClientStarter) parent).setSplashScreenVisible(true);
        }
      }
    } else {
      LOG.trace("autoConfigUrlProperty == null ");
    }
    
    LOG.trace("ValidationProcessor ProxyServer : \n{}", proxyServer);
    // The validation processor always receives the proxy just built, including when the PAC
    // evaluation failed.
    SignerValidationProcessor.getInstance().setProxyServer(proxyServer);
    LOG.trace("");
  }

  /**
   * Prueft aus der XML-Datei
   * @param in
   * @return
   * @throws IOException 
   */
  public boolean checkConfigFile(InputStream in) throws IOException {
    LOG.trace("");
    boolean returnValue = false;
    
    XMLProperties props = new XMLProperties(true);
    props.loadFromXML(in);

    // Vorbedingung fuer gueltigen Config-File Inhalt:
    // 1. Es muss nur "process$" vorhanden sein, dann ist es gueltig
    // 2. "protocol" und "process$" muss vorhanden sein, dann ist es gueltig
    if (!Document.getInstance().isSaveConfig() //
            && !props.getPropertiesForNode("process").isEmpty()
            || !props.getPropertiesForNode("protocol").isEmpty() //
            && !props.getPropertiesForNode("process").isEmpty()) {
      // Config ist gueltig
      returnValue = true;
    }
    LOG.trace("done check : {}" , returnValue);
    return returnValue;
  }
  
  /**
   * Write the configuration to the given file.
   * @param out the target file.
   * @param fireConfigChangeEvent
   * @throws IOException 
   */
  public void store(File out, boolean fireConfigChangeEvent) throws IOException {
    LOG.trace("");
    // falls die Datei nicht existiert, so lege diese an.
    try {
      // A failure to create the file is only logged, and the outcome of storeToXML below decides.
      if (!out.exists()) {
          if (!out.createNewFile()) {
              LOG.debug("could not create file: {}", out);
          }
      }
    } catch (Exception e) {
      LOG.debug(e.getMessage());
    }
    
    XMLProperties props = new XMLProperties();
    props.put("Version", "10.8.1");

    LOG.trace("");
    // proxy
    props.addAll("proxy", proxyServer.getXMLProperties());
    
    // protocol
    Properties protocolProperties = new XMLProperties();
    protocolProperties.setProperty("file", protocolFile != null ? protocolFile : "");
    protocolProperties.setProperty("level", protocolLevel != null ? protocolLevel.toString() : "");
    
    // Protokoll nur bei ungefilterter Konfiguration speichern
    if (filterConfiguration == false) {
      props.addAll("protocol", protocolProperties);
    }
    
    // suppressed redundant dialogs
    StringBuilder buf = new StringBuilder();
    Iterator<String> iter = suppressedRedundantDialogs.iterator();
    while (iter.hasNext()) {
      // Comma-joined with no trailing comma, for example {a, b} gives "a,b" or "b,a" in HashSet
      // order. An empty set gives "".
      buf.append(iter.next() + (iter.hasNext() ? "," : ""));
    }
    
    if (filterConfiguration == false) {
      props.setProperty("suppressedRedundantDialogs", buf.toString());
    }

    // Set all process properties
    props.addAll("process", processProperties);

    // Only when configuration is not filtered
    if (filterConfiguration == false) {
      // Set the default locale
      props.setProperty("user.language", locale.getLanguage());
      props.setProperty("user.font", Document.getInstance().getFontSize().toString());
      if (configDialogSize != null) {
        props.setProperty("config.dialog.size", configDialogSize);
      }
      props.setProperty("navigation_invisible", Boolean.toString(navigationInvisible));

      // Subsequent Process speichern
      SubsequentProcessFactory.saveSubsequentProcess(subsequentProcessList, props);
    }

    props.storeToXML(out);

    // and fire the config change event
    if (fireConfigChangeEvent) {
      fireConfigChangedEvent();
    }
  }
  
  /**
   * Write the initial configuration to the given file.
   * @param userFile the target file.
   * @param fireConfigChangeEvent
   * @throws IOException 
   */
   public void storeInitTo(File userFile, boolean fireConfigChangeEvent) throws IOException {
    LOG.trace("");
    // falls die Datei nicht existiert, so lege diese an.
    try {
      if (!userFile.exists()) {
          if (!userFile.createNewFile()) {
              LOG.debug("could not create file: {}", userFile);
          }
      }
    } catch (Exception e) {
      LOG.debug(e.getMessage());
    }

    XMLProperties props = new XMLProperties();
    props.put("Version", "10.8.1");

        // proxy
        XMLProperties proxyProperties = new XMLProperties();
        proxyProperties.setProperty("use_pac", Boolean.toString(false));
        proxyProperties.setProperty("host", proxyServer != null ? proxyServer.getProxyHost() : "");
        proxyProperties.setProperty("port", proxyServer != null ? proxyServer.getProxyPortAsString() : "");
        proxyProperties.setProperty("user", proxyServer != null ? proxyServer.getUsername() : "");
        // The password is written as Base64 of its UTF-8 bytes.
        proxyProperties.setProperty("password",
                proxyServer != null && proxyServer.getPassword() != null ?
                Base64.getEncoder().encodeToString(new String(proxyServer.getPassword()).getBytes(StandardCharsets.UTF_8)):
                "");
        proxyProperties.setProperty("nonProxyHosts", "");
        proxyProperties.setProperty("autoConfigUrl", proxyServer != null
                ? proxyServer.getAutoConfigUrl()
                : "");
        props.addAll("proxy", proxyProperties);

        // protocol
        Properties protocolProperties = new XMLProperties();
        protocolProperties.setProperty("file", protocolFile != null ? protocolFile : "");
        protocolProperties.setProperty("level", protocolLevel != null ? protocolLevel.toString() : "");
        // Protokoll nur bei ungefilterter Konfiguration speichern
        if (filterConfiguration == false) {
            props.addAll("protocol", protocolProperties);
        }

    // Set all process properties
        XMLProperties node = processProperties.getPropertiesForNode("process");
        props.addAll("process", node);

    // Only when configuration is not filtered
        if (filterConfiguration == false) {
        // Set the default locale
        props.setProperty("user.language", locale.getLanguage());

      props.setProperty("user.font", Document.getInstance().getFontSize().toString());
      props.setProperty("navigation_invisible", Boolean.toString(navigationInvisible));
      
      // Subsequent Process speichern
      subsequentProcessList = new ArrayList<>();
      // Loaded from the properties built so far in this method, then written straight back into
      // them.
      subsequentProcessList = //
              SubsequentProcessFactory.loadSubsequentProcess(props);
      SubsequentProcessFactory.saveSubsequentProcess(subsequentProcessList, props);
    }
    props.storeToXML(userFile);
    
    // and fire the config change event
    if (fireConfigChangeEvent) {
      fireConfigChangedEvent();
    }
  }
   
  /**
   * Write the configuration file to default location and fire the configuration changed
   * event.
   */
  public void storeDefault() {
    LOG.trace("");
    storeDefault(true);
  }

  /**
   * Write the configuration file to default location.
   * @param fireConfigChangeEvent will fire the config changed event if true.
   */
  public void storeDefault(boolean fireConfigChangeEvent) {
    LOG.trace("");
    
    // When saving is not allowed, nothing is written and no change event is fired.
    if (!Document.getInstance().isSaveConfig()) {
      // do nothing if the configuration cannot be stored.
      return;
    }

    try {
      store(configFile, fireConfigChangeEvent);
    } catch (IOException e) {
      // A failed write is logged and shows the same message as saving from the menu.
      LOG.error("Couldn't store the configuration file {}", configFile, e);
      Document.getInstance().showMessageDialog(null, "export.error2");
    }
  }

  /**
   * Set the process specific properties.
   * @param p Process specific properties.
   */
  public void setProcessProperties(XMLProperties p) {
    LOG.trace("");
    
    processProperties = p;
  }

  /**
   * Get the process specific properties
   * @return the process specific properties.
   */
  public XMLProperties getProcessProperties() {
    LOG.trace("");
    
    return processProperties;
  }

  /**
   * Fire the config change event to all listeners
   */
  public void fireConfigChangedEvent() {
    LOG.trace("");
    // report config change to all listeners
    Iterator<ConfigListener> iter = listeners.iterator();
    // A listener that adds or removes listeners from inside configChanged makes the ArrayList
    // iterator throw ConcurrentModificationException.
    while (iter.hasNext()) {
      ConfigListener element = iter.next();
      element.configChanged();
    }
  }

  /**
   * Add a config listener.
   * @param cl the listener to be added.
   */
  public void addListener(ConfigListener cl) {
    listeners.add(cl);
  }

  /**
   * Remove the config listener.
   * @param cl the listener to be removed.
   */
  public void removeListener(ConfigListener cl) {
    listeners.remove(cl);
  }

  /**
   * Remove all registered listener.
   */
  public void removeAllListeners() {
    listeners.clear();
  }
  
  /**
   * Add a suppressed redundant dialog.
   * @param id the dialog ID to be added.
   */
  public void addSuppressedRedundantDialog(String id) {
    suppressedRedundantDialogs.add(id);
  }
  
  /**
   * Remove a specific element from queue.
   *
   * @param id identifier of element
   */
  public void removeSuppressedElement(String id) {
    suppressedRedundantDialogs.remove(id);
  }
  
  /**
   * Remove all elements from queue.
   */
  public void removeAllSuppressedElement() {
    suppressedRedundantDialogs.clear();
  }

  /**
   * Checks if a redundant dialog is shown with its ID or not.
   * @param id dialog ID.
   * @return true if the dialog is suppressed.
   */
  public boolean isSuppressed(String id) {
    // The id "all" suppresses every dialog.
    return suppressedRedundantDialogs.contains(id) || suppressedRedundantDialogs.contains("all");
  }

  /**
   * Check if the user wants us to use a proxy to connect to on a remote host
   *
   * @return true if configuration would make appversion use a proxy
   */
  public boolean useProxy() {
    // Whether a proxy is used depends only on ProxyServer.isValid().
    return proxyServer.isValid();
  }

  public String getProtocolFile() {
    return protocolFile;
  }

  public void setProtocolFile(String f) {
    protocolFile = f;
  }

  public DebugLevel getProtocolLevel() {
    return protocolLevel;
  }
  
  /**
   * Fires a change event, but setProtocolFile does not. Neither one calls initDebugMode.
   */
  public void setProtocolLevel(DebugLevel l) {
    protocolLevel = l;
    fireConfigChangedEvent();
  }

  public Locale getLocale() {
    return locale;
  }
  
  public void setLocale(Locale newLocale) {
    locale = newLocale;
  }
  
  public void setConfigDialogSize(Dimension preferredSize) {
    configDialogSize = preferredSize.width + "x" + preferredSize.height;
  }
  
  public Dimension getConfigDialogSize() {
    if (configDialogSize != null) {
      // "800x600" gives Dimension(800, 600). Non-numeric parts give null. Only
      // NumberFormatException is caught, so a value with no "x" throws
      // ArrayIndexOutOfBoundsException.
      String[] dimensions = configDialogSize.split("x");
      try {
        return new Dimension(Integer.parseInt(dimensions[0]), //
                                      Integer.parseInt(dimensions[1]));
      } catch (NumberFormatException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Builds a fixed display order and leaves subsequentProcessList itself untouched. Process-backed
   * entries come first, ordered by process index; JDIC entries follow in list order; all others
   * come last, sorted by their getProcess() string.
   */
  public List<SubsequentProcess> getSubsequentProcessList() {
    List<SubsequentProcess> returnSubsequentProcessList = new ArrayList<>();
    SubsequentProcess[] subsequentProcesses = new SubsequentProcess[5];
    List<SubsequentProcess> otherSubsequentProcesses = new ArrayList<>();
    List<String> moreSubsequentProcesses = new ArrayList<>();
    for (SubsequentProcess subsequentProcess : subsequentProcessList) {
      if (subsequentProcess instanceof ProcessSubsequentProcess) {
        // A process index i goes to slot i + 1, so index 0 lands in slot 1 and index 3 in slot 4.
        // Index 4 or higher fails the "< 4" test and is left out of the result. A later entry with
        // the same index overwrites an earlier one.
        if (((ProcessSubsequentProcess)subsequentProcess).getProcessName().getProcessIndex() 
                    < subsequentProcesses.length - 1) {
          subsequentProcesses[1 
                  + ((ProcessSubsequentProcess)subsequentProcess).getProcessName().getProcessIndex()] 
                  = subsequentProcess;
        }
      } else if (subsequentProcess instanceof JDICSubsequentProcess) {
        otherSubsequentProcesses.add(subsequentProcess);
      } else {
        moreSubsequentProcesses.add(subsequentProcess.getProcess());
      }
    }
    for (SubsequentProcess tmpProzess : subsequentProcesses) {
      if (tmpProzess != null) {
        returnSubsequentProcessList.add(tmpProzess);
      }
    }
    for (SubsequentProcess tmpProzess : otherSubsequentProcesses) {
      if (tmpProzess != null) {
        returnSubsequentProcessList.add(tmpProzess);
      }
    }
    // Sorting the strings and then looking each one up in the full list means each string is
    // matched to the first entry whose getProcess() equals it.
    Collections.sort(moreSubsequentProcesses);
    for (String tmpProcessString : moreSubsequentProcesses) {
      for (SubsequentProcess tmpProcess : subsequentProcessList) {
        if (tmpProcess != null && tmpProcessString != null 
                                && tmpProcessString.equals(tmpProcess.getProcess())) {
          returnSubsequentProcessList.add(tmpProcess);
          break;
        }
      }
    }
    return returnSubsequentProcessList;
  }

  public SubsequentProcess getSubsequentProcess(String uid) {
    List<SubsequentProcess> list = getSubsequentProcessList();
    for (SubsequentProcess subsequentProcess : list) {
      if (subsequentProcess.getUniqueId().equals(uid)) {
        return subsequentProcess;
      }
    }
    return null;
  }

  public boolean addSubsequentProces(SubsequentProcess process) {
    if (subsequentProcessList == null) {
      subsequentProcessList = new ArrayList<>();
    }

    return subsequentProcessList.add(process);
  }

  public boolean removeSubsequentProces(SubsequentProcess process) {
           
    if (subsequentProcessList != null) {
      
      return subsequentProcessList.remove(process);
    }
    
    // Returns true when there is no list.
    return true;
  }
  
  public void setSubsequentProcessList(List<SubsequentProcess> processList) {
    this.subsequentProcessList = processList;
  }
  
  /**
   * Es weist dem @{link DebugMode} die Protokoll-Ebene und den Dateinamen Pfad zu.<br/>
   * Wenn kein Protokoll-Verzeichnis gesetzt ist, wird nichts zugewiesen.<br/>
   */
  public void initDebugMode() {
    // Debug mode support
    try {
      // Erzeuge den name der Protkoll Datei:
      File generatedLogFileName = generatedFileName(getProtocolFile());
      // With no protocol folder, DebugMode is left unchanged and keeps its previous level and
      // file.
      if (generatedLogFileName == null) {
        LOG.warn("log file is null! ");
        return;
      }
      LOG.info("log file: {}", generatedLogFileName);
      if (!DebugLevel.none.equals(getProtocolLevel())) {
        DebugMode.getInstance().setDebugLevelAndLogFile(getProtocolLevel(), generatedLogFileName);
      } else {
        DebugMode.getInstance().setDebugLevelAndLogFile(DebugLevel.none, generatedLogFileName);
      }
    } catch (LogFileException e) {
      LOG.error(e, e);
    }
  }
  
  /**
   * Erzeuge den name der Protkoll Datei:
   *
   * @param parent Path
   * @return File
   */
  private File generatedFileName(String parent) {
    if (parent == null || parent.trim().isEmpty()) {
      // Verzeichnis nicht vorhanden, daher NULL zurueckgeben
      return null;
    } else {
      File file = new File(parent);
      // A failed mkdirs is only logged, and the file path is still returned.
      if (!file.exists()) {
          if (!file.mkdirs()) {
              LOG.debug("could not create folder: {}", file);
          }
      }
      // The name is a separator, a 12-digit yyyyMMddHHmm timestamp, "_", the application name,
      // "_", the version and ".log". The leading separator is harmless because File(parent, child)
      // joins the two.
      String fileName = System.getProperty("file.separator");
      // Zeitstempel, Anwendungsname und Version bilden den Dateinamen
      DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
      fileName = fileName.concat(dateFormat.format(new Date()));
      fileName =
              fileName.concat("_").concat(Messages.getString("application.name"))
              .concat("_").concat("10.8.1")
              .concat(".log");
      file = new File(file, fileName);
      return file;
    }
  }

  public boolean isNavigationInvisible() {
    return navigationInvisible;
  }

  public static void setPeriod(Boolean useP, Long... p) {
    // period changes only when at least one value is passed. usePeriod is set only while it is
    // still null, so later calls cannot change it unless the first value passed was null.
    if (p != null && p.length > 0) {
      period = p[0];
    }
    if (usePeriod == null) {
      usePeriod  = useP;
    }
  }

  public Long getPeriod() {
    return period;
  }

  public Boolean isUsePeriod() {
    return usePeriod;
  }

  public String formatTimeDate(Date date) {
    return df.format(date);
  }

  public static void setLicenceName(String nodeValue) {
    licenceName = nodeValue;
  }

  public static String getLicenceName() {
    return licenceName;
  }
  
  public boolean isFilterConfiguration() {
    return filterConfiguration;
  }
  
  public static String getComponentVersion() {
    return "10.8.1";
  }

  public static String getComponentName() {
    return "Drariren DATA Boreum (Framework)";
  }

  public void setProxyServer(ProxyServer proxyServer) {
    this.proxyServer = proxyServer;
    LOG.trace("ValidationProcessor : ProxyServer : {}", proxyServer);
    // Also pushed to the validation processor so that both use the same proxy.
    SignerValidationProcessor.getInstance().setProxyServer(proxyServer);
  }
  
  public ProxyServer getProxyServer() {
    return proxyServer;
  }

}
