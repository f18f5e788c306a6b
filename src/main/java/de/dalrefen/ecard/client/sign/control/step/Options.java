/*
 * Fills the open options of a sign form from the saved step settings, and writes each user choice
 * both into the form and into those settings so that it becomes the next default.
 * setProcessFormular has to accept a SignProcessFormular first. Until then the getters return null
 * (false for the timestamp) and the setters only update the settings. Enum choices are stored by
 * constant name and read back through enumProperty. Reason and location are stored as text, and
 * the timestamp flag as "true" or "false".
 */
package de.dalrefen.ecard.client.sign.control.step;

import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.control.step.StepFactory;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.XMLSignatureType;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.sign.gui.step.OptionsView;
import de.dalrefen.ecard.client.sign.model.formular.process.SignProcessFormular;

import java.util.HashMap;

/**
 * Step with the sign options: CMS signature detached or enveloping, PDF and XML documents signed
 * inside the document, PDF reason and location, signature timestamp. A choice made here is also
 * kept as the default for the next runs; an option a request leaves open takes that default.
 */
public class Options extends Step {

	private static final String SIGNATURE_TYPE_KEY = "signatureType";
	private static final String PDF_SIGNATURE_TYPE_KEY = "pdfSignatureType";
	private static final String XML_SIGNATURE_TYPE_KEY = "xmlSignatureType";
	private static final String PDF_REASON_KEY = "pdfSignatureReason";
	private static final String PDF_LOCATION_KEY = "pdfSignatureLocation";
	private static final String TIMESTAMP_KEY = "createTimestamp";

	/**
	 * Form of the current run. It is null until setProcessFormular accepts one, which is why every
	 * getter and setter below checks it.
	 */
	protected SignProcessFormular formular;

	public Options() {
		super(StepFactory.StepName.options);
	}

	@Override
	public void setJComponent() {
		viewPanel = new OptionsView(this);
	}

	@Override
	public StepFormular getForm() {
		return formular;
	}

	/**
	 * Takes the sign form; options it leaves open are filled from the step settings.
	 */
	@Override
	public boolean setProcessFormular(StepFormular stepFormular) {
		// The type check runs before super, so a form of another type leaves the step unchanged.
		// If super refuses, formular is not replaced either.
		if (!(stepFormular instanceof SignProcessFormular) || !super.setProcessFormular(stepFormular)) {
			return false;
		}
		formular = (SignProcessFormular) stepFormular;
		// Null and useDefault both count as left open. Example: a request with useDefault and no
		// stored setting gets detachedPKCS7.
		if (formular.getSignatureType() == null || formular.getSignatureType() == SignatureType.useDefault) {
			formular.setSignatureType(enumProperty(SignatureType.class, SIGNATURE_TYPE_KEY, SignatureType.detachedPKCS7));
		}
		if (formular.getPDFSignatureType() == null || formular.getPDFSignatureType() == PDFSignatureType.useDefault) {
			formular.setPDFSignatureType(enumProperty(PDFSignatureType.class, PDF_SIGNATURE_TYPE_KEY, PDFSignatureType.pdfInline));
		}
		if (formular.getXMLSignatureType() == null || formular.getXMLSignatureType() == XMLSignatureType.useDefault) {
			formular.setXMLSignatureType(enumProperty(XMLSignatureType.class, XML_SIGNATURE_TYPE_KEY, XMLSignatureType.xmlInline));
		}
		// Only null takes the stored text. An empty string already in the form counts as a choice
		// and stays. With no stored value the result is empty text.
		if (formular.getPDFSignatureReason() == null) {
			formular.setPDFSignatureReason(stepProperties.getProperty(PDF_REASON_KEY, ""));
		}
		if (formular.getPDFSignatureLocation() == null) {
			formular.setPDFSignatureLocation(stepProperties.getProperty(PDF_LOCATION_KEY, ""));
		}
		if (formular.createTimestamp() == null) {
			// Boolean.valueOf gives true only for "true" in any case, so a missing or unreadable
			// setting yields false.
			formular.createTimestamp(Boolean.valueOf(stepProperties.getProperty(TIMESTAMP_KEY, "false")));
		}
		// Listeners are told only after every default is filled in, so views see the completed
		// form.
		notifyAllStateChangeListener(null, formular);
		return true;
	}

	/**
	 * Looks for the stored name among the constants of type, matching exactly and
	 * case-sensitively. A missing key, an unknown name or a stored "useDefault" all give
	 * defaultValue, so settings never put useDefault back into a form. Example: a stored
	 * "xmlInline" for XMLSignatureType returns that constant.
	 */
	private <E extends Enum<E>> E enumProperty(Class<E> type, String key, E defaultValue) {
		String value = stepProperties.getProperty(key);
		if (value != null) {
			for (E constant : type.getEnumConstants()) {
				if (constant.name().equals(value) && !"useDefault".equals(value)) {
					return constant;
				}
			}
		}
		return defaultValue;
	}

	public SignatureType getSignatureType() {
		return formular != null ? formular.getSignatureType() : null;
	}

	/**
	 * Each setter updates the form when there is one and writes the settings in any case, so a
	 * choice made before a form arrives still becomes the next default.
	 */
	public void setSignatureType(SignatureType signatureType) {
		if (formular != null) {
			formular.setSignatureType(signatureType);
		}
		stepProperties.setProperty(SIGNATURE_TYPE_KEY, signatureType.name());
	}

	public PDFSignatureType getPDFSignatureType() {
		return formular != null ? formular.getPDFSignatureType() : null;
	}

	public void setPDFSignatureType(PDFSignatureType pdfSignatureType) {
		if (formular != null) {
			formular.setPDFSignatureType(pdfSignatureType);
		}
		stepProperties.setProperty(PDF_SIGNATURE_TYPE_KEY, pdfSignatureType.name());
	}

	public XMLSignatureType getXMLSignatureType() {
		return formular != null ? formular.getXMLSignatureType() : null;
	}

	public void setXMLSignatureType(XMLSignatureType xmlSignatureType) {
		if (formular != null) {
			formular.setXMLSignatureType(xmlSignatureType);
		}
		stepProperties.setProperty(XML_SIGNATURE_TYPE_KEY, xmlSignatureType.name());
	}

	public String getPDFSignatureReason() {
		return formular != null ? formular.getPDFSignatureReason() : null;
	}

	public void setPDFSignatureReason(String reason) {
		if (formular != null) {
			formular.setPDFSignatureReason(reason);
		}
		// A null reason goes into the form as it is but is stored as empty text. On the next run
		// that empty text is not null, so setProcessFormular keeps it.
		stepProperties.setProperty(PDF_REASON_KEY, reason != null ? reason : "");
	}

	public String getPDFSignatureLocation() {
		return formular != null ? formular.getPDFSignatureLocation() : null;
	}

	public void setPDFSignatureLocation(String location) {
		if (formular != null) {
			formular.setPDFSignatureLocation(location);
		}
		stepProperties.setProperty(PDF_LOCATION_KEY, location != null ? location : "");
	}

	public boolean createTimestamp() {
		// Boolean.TRUE.equals treats a flag that was never set (null) like false.
		return formular != null && Boolean.TRUE.equals(formular.createTimestamp());
	}

	public void createTimestamp(boolean createTimestamp) {
		if (formular != null) {
			formular.createTimestamp(createTimestamp);
		}
		stepProperties.setProperty(TIMESTAMP_KEY, Boolean.toString(createTimestamp));
	}

	/**
	 * @return the licence of the timestamp option (declared by the sign step)
	 */
	public LicenceTyp getTimestampLicenceTyp() {
		// Without a parent the key is built with the process name "sign". The last parts name the
		// sign step, not this one, because that step declares the timestamp licence.
		String processName = parent != null ? parent.getProcessName().getName() : "sign";
		return Document.getInstance().getProductFunctions()
				.getLicence("process/" + processName + "/" + StepFactory.StepName.sign.getName() + "/timestamp");
	}

	@Override
	public boolean isStateComplete() {
		// A successful setProcessFormular fills in a signature type, so from then on this holds as
		// long as the type stays set.
		return formular != null && formular.getSignatureType() != null;
	}

	@Override
	public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
		// By default it enables the step's own key and four sub-keys formed by appending a suffix
		// to it.
		HashMap<String, LicenceTyp> processLicenceTypes = new HashMap<>();
		processLicenceTypes.put(getLicenceTypKey(), LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/visualization", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/drariren", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/BNotK", LicenceTyp.enable);
		processLicenceTypes.put(getLicenceTypKey() + "/extended_pdfsignature", LicenceTyp.enable);
		return processLicenceTypes;
	}
}
