/*
 * Holds the verify process's server settings and protocol type, and moves them to and from
 * XMLProperties. load reads the "protocoltype" key and the "verificationserver" node into the
 * shared server object; store writes the same keys back, so stored settings load again under
 * matching names. Changes made through getCertificateValidationServer act on the same object these
 * methods use.
 */
package de.dalrefen.ecard.client.verify.control.process.impl;

import de.dalrefen.ecard.client.control.process.ProcessConfigI;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.VerifyProtocolType;
import de.drariren.csl.server.CertificateValidationServer;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the verification server settings in one CertificateValidationServer. Both load and
 * setVerifyServer register it with the SignerValidationProcessor singleton.
 */
public class VerifyConfig implements ProcessConfigI {

	private static final Logger LOG = LogManager.getLogger(VerifyConfig.class);

	/**
	 * One instance is kept for the life of this config; load and setVerifyServer change it in
	 * place rather than replacing it, so references handed out earlier see the new values.
	 */
	private CertificateValidationServer cvs = new CertificateValidationServer();
	
	@Override
	public boolean load(XMLProperties props) {
		// Null or empty properties leave the current settings and the registered server unchanged.
		if(props == null || props.isEmpty()) {
			return false;
		}
		LOG.info("");

		String protocolTypeProperties = props.getProperty("protocoltype");
		
		cvs.setVerifyProtocolType(VerifyProtocolType.parseValueOf(protocolTypeProperties));
		
		Properties verifyserverProperties = props.getPropertiesForNode("verificationserver");

		cvs.setUrl(verifyserverProperties.getProperty("url"));
		cvs.setDefaultCertificateBase64(verifyserverProperties.getProperty("certificate"));
		cvs.setCertificateBase64(verifyserverProperties.getProperty("certificate2"));	
		
		// Registration comes after every field is set, so the processor receives the server
		// already filled in by this call.
		SignerValidationProcessor.getInstance().setServer(cvs);
		return true;
	}
	
	@Override
	public void store(XMLProperties props) {
		XMLProperties verifyServerProperties = new XMLProperties();
		// Missing values are stored as empty strings, so a later load reads "" rather than null.
		verifyServerProperties.setProperty("url", ((cvs.getUrl() != null) ? cvs.getUrl() : ""));
		verifyServerProperties.setProperty("certificate", ((cvs.getDefaultCertificateBase64() != null) ? cvs.getDefaultCertificateBase64() : ""));
		verifyServerProperties.setProperty("certificate2", ((cvs.getCertificateBase64() != null) ? cvs.getCertificateBase64() : ""));
		
		// The server values go under the "verificationserver" node, the same node name load reads
		// with getPropertiesForNode.
		props.addAll("verificationserver", verifyServerProperties);
		
		// The protocol type sits at the top level rather than inside the server node, matching
		// where load reads it.
		props.setProperty("protocoltype", cvs.getVerifyProtocolType().name());
	}

	public CertificateValidationServer getCertificateValidationServer() {
		return cvs;
	}
	
	public void setVerifyServer(String url, String defaultCertificateBase64,
			String certificateBase64, VerifyProtocolType verifyProtocolType) {
		
		cvs.setUrl(url);
		cvs.setDefaultCertificateBase64(defaultCertificateBase64);
		cvs.setCertificateBase64(certificateBase64);
		cvs.setVerifyProtocolType(verifyProtocolType);

		SignerValidationProcessor.getInstance().setServer(cvs);
		
	}

	/**
	 * True only when the server reports a complete configuration.
	 */
	public boolean isVerifyServerSet(){
		return cvs.isConfigComplete();
	}
	
	public VerifyProtocolType getVerifyProtocolType() {
		return cvs.getVerifyProtocolType();
	}
}
