package de.dalrefen.ecard.client.webservice.dynamic;

import de.dalrefen.ecard.client.model.ProcessPolicy;
import de.dalrefen.ecard.client.model.TargetFolderType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * What every request to a process carries: the files, where the results go, whether the window
 * hides afterwards, and the licence and configuration XML to apply with it. What a request leaves
 * out keeps the configured value (useDefault, empty folder).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ProcessRequest {

	private String[] inputFiles = new String[0];
	private TargetFolderType targetFolderType = TargetFolderType.useDefault;
	private String outputFolder = "";
	private ProcessPolicy processPolicy = ProcessPolicy.useDefault;
	private String licenceXML;
	private String configurationXML;

	public String[] getInputFiles() {
		return inputFiles;
	}

	public void setInputFiles(String[] inputFiles) {
		this.inputFiles = inputFiles;
	}

	public TargetFolderType getTargetFolderType() {
		return targetFolderType;
	}

	public void setTargetFolderType(TargetFolderType targetFolderType) {
		this.targetFolderType = targetFolderType;
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}

	public ProcessPolicy getProcessPolicy() {
		return processPolicy;
	}

	public void setProcessPolicy(ProcessPolicy processPolicy) {
		this.processPolicy = processPolicy;
	}

	public String getLicenceXML() {
		return licenceXML;
	}

	public void setLicenceXML(String licenceXML) {
		this.licenceXML = licenceXML;
	}

	public String getConfigurationXML() {
		return configurationXML;
	}

	public void setConfigurationXML(String configurationXML) {
		this.configurationXML = configurationXML;
	}
}
