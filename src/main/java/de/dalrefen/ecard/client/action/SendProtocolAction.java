/*
 * Mails the debug log as an attachment. actionPerformed locates the log, copies it to a temp
 * snapshot and passes that to sendProtocolMail. That method builds the recipient, subject and body
 * from message bundles, which a provider bundle can override, and appends version, licence and
 * card provider details. Any failure along the way, including a missing native library, is logged
 * and shown as one failure message.
 */
package de.dalrefen.ecard.client.action;

import de.dalrefen.debug_mode.DebugMode;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.licence.LicenceKeyEngine;
import de.dalrefen.gov2.jca_provider.OCFProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.Provider;
import java.security.Security;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.mail.MessagingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SendProtocolAction extends AbstractSignerAction {

	private static final long serialVersionUID = 382398379467324932L;

	private static final Logger LOG = LogManager.getLogger(SendProtocolAction.class);

	/**
	 * Prefix of all message keys; the menu variant appends ".menu" only to the action's own name
	 * key, not to the mail keys.
	 */
	private static final String ACTION_NAME_KEY = "action.sendprotocol";

	public SendProtocolAction(Component parent, boolean isForMenu) {
		super(ACTION_NAME_KEY + (isForMenu ? ".menu" : ""), parent);
		setKeyAndIcon(true);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Datei finden.
		File protocolFile = DebugMode.getInstance().getLogFile();
		if (protocolFile == null || !protocolFile.exists()) {
			File eidLogFile = new File(System.getProperty("java.io.tmpdir")
					+ File.separator + "AutentClient_debug.log");
			// The fallback log counts only if it exists and is not empty; otherwise protocolFile
			// becomes null and the action ends without any message to the user.
			if (eidLogFile.exists() && eidLogFile.length() > 0) {
				protocolFile = eidLogFile;
			} else {
				protocolFile = null;
			}
		}
		if (protocolFile != null) {
			try {
				// Eine Kopie der Datei erstellen
				File snapShot = createSnapShot(protocolFile);
				// The copy stays in the temp folder until the JVM exits.
				snapShot.deleteOnExit();
				sendProtocolMail(snapShot);

			} catch (UnsatisfiedLinkError | Exception e) {
				LOG.error(e, e);
				Document
						.getInstance()
						.displayRedundantMessages(
								parent,
								"action.sendprotocol.failure",
								1);
			}
		}
	}

	private File createSnapShot(File protocolFile) throws IOException {
		// The attachment name comes from the message bundle unless the provider bundle defines the
		// same key, which then wins; a missing provider bundle or key keeps the default.
		String attachment = Messages.getString(ACTION_NAME_KEY + ".mail.attachment");
		try {
			ResourceBundle providerBundle = ResourceBundle
					.getBundle("resources/provider");
			attachment = providerBundle.getString(ACTION_NAME_KEY + ".mail.attachment");
		} catch (MissingResourceException e) {
			LOG.debug("");
		}
		// An existing file of that name in the temp folder is overwritten by the copy.
		File snapShot = new File(System.getProperty("java.io.tmpdir"), attachment);
		try (FileChannel srcChannel = new FileInputStream(protocolFile)
				.getChannel();
				FileChannel dstChannel = new FileOutputStream(snapShot)
						.getChannel()) {
			// A copy error reaches the caller, which shows the failure message and mails nothing.
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
		} catch (Exception e) {
			LOG.error("", e);
			throw e;
		}
		return snapShot;
	}

	private void sendProtocolMail(File protocolFile)
			throws MessagingException, IOException {
		String recipient = Messages.getString(ACTION_NAME_KEY + ".mail.recipient");
		String subject = Messages.getString(ACTION_NAME_KEY + ".mail.subject");
		String body = Messages.getString(ACTION_NAME_KEY + ".mail.body");
		// Unlike in createSnapShot, this lookup sits outside the try blocks, so a missing provider
		// bundle ends the method with MissingResourceException, which actionPerformed shows as
		// failure; only missing keys fall back to the defaults.
		ResourceBundle providerBundle = ResourceBundle
				.getBundle("resources/provider");
		try {
			recipient = providerBundle.getString(ACTION_NAME_KEY + ".mail.recipient");
		} catch (MissingResourceException e) {
			LOG.debug("");
		}
		try {
			subject = providerBundle.getString(ACTION_NAME_KEY + ".mail.subject");
		} catch (MissingResourceException e) {
			LOG.debug("");
		}
		try {
			body = providerBundle.getString(ACTION_NAME_KEY + ".mail.body");
		} catch (MissingResourceException e) {
			LOG.debug("");
		}
			
		String signerVersion = "10.8.1";
		String signerName = Messages.getResource("signer.name");
		String versionMessage;
		// Without a signer name resource, a fixed product name prefixes the version.
		if (signerName == null) {
			versionMessage = "Drariren DATA Boreum Version: "+signerVersion;
		} else{
			versionMessage = signerName+" Version: "+signerVersion;	
		}
		Preferences signerNode = Preferences.userRoot()
				.node("de/drariren/boreum");
		if (signerNode != null) {
			// Any exception from reading the stored licence only leaves the licence line out of
			// the message.
			try {
				LicenceKeyEngine licenceKeyEngine = new LicenceKeyEngine(signerNode.get("licence", ""));
				versionMessage += "\nLicence-ID: "+licenceKeyEngine.getKundennummer()+"-"+licenceKeyEngine.getEdition();
			} catch (Exception ex) {
				LOG.debug(ex.getMessage());
			}
		}
		
		OCFProvider ocfProvider;
		
		try {
			// Uses the provider registered under "ocf" when it is an OCFProvider; otherwise, or on
			// any lookup error, a fresh instance supplies only the component name and version for
			// the message.
			Provider provider = Security.getProvider("ocf");
			if (provider instanceof OCFProvider) {
				ocfProvider = (OCFProvider) provider;
			} else {
				LOG.info("OCFProvider wurde nicht gefunden. Daher wird fuer die Anzeige eine neue Instanz erzeugt.");
				ocfProvider = new OCFProvider();
			}
		} catch (Exception ex) {
			LOG.info("Fehler beim Laden des OCFProviders. Daher wird fuer die Anzeige eine neue Instanz erzeugt.");
			ocfProvider = new OCFProvider();
		}
		
		versionMessage += "\n"+ocfProvider.getComponentName() + ": " + ocfProvider.getComponentVersion();
		
		// The body is a MessageFormat pattern whose first argument receives the version text, so a
		// body holding {0} ends up with the version, licence and provider lines in its place.
		body = MessageFormat.format(body, versionMessage);
		Utils.sendMail(recipient, subject, body, protocolFile);
	}

}
