/*
 * Holds the choices of one sign run: the files from the base class, the key providers per key
 * usage, the sign options and a block request counter. Options stay null until set, and setDefault
 * returns them to null while the files stay. After construction, each access to the key provider
 * map locks the map itself, and readers get copies of its lists; the other option fields are read
 * and written without locking.
 */
package de.dalrefen.ecard.client.sign.model.formular.process.impl;

import de.dalrefen.ecard.client.model.KeyUsage;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.XMLSignatureType;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.formular.AbstractProcessFormular;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.dalrefen.ecard.client.sign.model.formular.process.SignProcessFormular;
import de.dalrefen.ecard.client.sign.template.SignatureFieldTemplate;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The form of the sign process. Options that are null are taken from the step settings when the
 * form is handed to the steps.
 */
public class SignFormular extends AbstractProcessFormular<ProcessSignedFile> implements SignProcessFormular {

	private final Map<KeyUsage, List<KeyProvider>> keyProviders = new EnumMap<>(KeyUsage.class);

	/**
	 * Number of open block requests; removeBlockRequest keeps it from going below zero.
	 */
	private final AtomicInteger blockRequests = new AtomicInteger();

	private SignatureType signatureType;

	private PDFSignatureType pdfSignatureType;

	private XMLSignatureType xmlSignatureType;

	private String pdfSignatureReason;

	private String pdfSignatureLocation;

	private Boolean createTimestamp;

	private String serialnumber;

	private SignatureFieldTemplate selectedPdfTemplate;

	public SignFormular() {
		// every choice starts unset
	}

	/**
	 * A copy of the given form (the lists are copied, the files and keys are shared).
	 */
	public SignFormular(SignFormular formular) {
		super(formular);
		// Locks the source map so its lists cannot change during the copy; each list is copied so
		// later key changes in one form do not reach the other.
		synchronized (formular.keyProviders) {
			for (Map.Entry<KeyUsage, List<KeyProvider>> entry : formular.keyProviders.entrySet()) {
				keyProviders.put(entry.getKey(), new ArrayList<>(entry.getValue()));
			}
		}
		signatureType = formular.signatureType;
		pdfSignatureType = formular.pdfSignatureType;
		xmlSignatureType = formular.xmlSignatureType;
		pdfSignatureReason = formular.pdfSignatureReason;
		pdfSignatureLocation = formular.pdfSignatureLocation;
		createTimestamp = formular.createTimestamp;
		serialnumber = formular.serialnumber;
		// The template object itself is shared, not copied.
		selectedPdfTemplate = formular.selectedPdfTemplate;
	}

	/**
	 * Sets the choices back to the settings; the chosen files stay.
	 */
	@Override
	public void setDefault() {
		super.setDefault();
		synchronized (keyProviders) {
			// Drops the providers of all key usages at once.
			keyProviders.clear();
		}
		signatureType = null;
		pdfSignatureType = null;
		xmlSignatureType = null;
		pdfSignatureReason = null;
		pdfSignatureLocation = null;
		createTimestamp = null;
		serialnumber = null;
		selectedPdfTemplate = null;
	}

	@Override
	public void addBlockRequest() {
		blockRequests.incrementAndGet();
	}

	@Override
	public void removeBlockRequest() {
		// A surplus call leaves the count at zero; e.g. 2 becomes 1, 0 stays 0.
		blockRequests.updateAndGet(count -> count > 0 ? count - 1 : 0);
	}

	// files

	/**
	 * Adds the file unless a file of the same path is chosen already.
	 */
	@Override
	public void addSelectedFile(ProcessSignedFile file) {
		if (file == null) {
			return;
		}
		// Duplicates are found by absolute path, so a relative and an absolute name of the same
		// file count once; each add scans the whole list.
		String path = file.getFile().getAbsolutePath();
		for (ProcessSignedFile selected : selectedFiles) {
			if (selected.getFile().getAbsolutePath().equals(path)) {
				return;
			}
		}
		selectedFiles.add(file);
	}

	@Override
	public void setFileAsSeen(ProcessSignedFile file) throws SignerException {
		// A null file is ignored.
		if (file != null) {
			file.setSeen(true);
		}
	}

	// keys

	@Override
	public List<KeyProvider> getKeyProvider(KeyUsage keyUsage) {
		synchronized (keyProviders) {
			List<KeyProvider> providers = keyProviders.get(keyUsage);
			// Always a new list, empty for a usage without providers, so callers can change it
			// without touching the form.
			return providers == null ? new ArrayList<>() : new ArrayList<>(providers);
		}
	}

	@Override
	public void addKeyProvider(KeyProvider keyProvider, KeyUsage keyUsage) {
		// A null provider or usage is ignored.
		if (keyProvider == null || keyUsage == null) {
			return;
		}
		synchronized (keyProviders) {
			// The list for a usage is created on its first provider.
			List<KeyProvider> providers = keyProviders.computeIfAbsent(keyUsage, usage -> new ArrayList<>());
			// A provider already listed under this usage (by equals) is not added twice.
			if (!providers.contains(keyProvider)) {
				providers.add(keyProvider);
			}
		}
	}

	@Override
	public void removeKeyProvider(KeyProvider keyProvider, KeyUsage keyUsage) {
		synchronized (keyProviders) {
			// An unknown usage does nothing; an emptied list stays in the map.
			List<KeyProvider> providers = keyProviders.get(keyUsage);
			if (providers != null) {
				providers.remove(keyProvider);
			}
		}
	}

	@Override
	public String getSerialnumber() {
		return serialnumber;
	}

	@Override
	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}

	// sign options

	@Override
	public SignatureType getSignatureType() {
		return signatureType;
	}

	@Override
	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	@Override
	public PDFSignatureType getPDFSignatureType() {
		return pdfSignatureType;
	}

	@Override
	public void setPDFSignatureType(PDFSignatureType pdfSignatureType) {
		this.pdfSignatureType = pdfSignatureType;
	}

	@Override
	public XMLSignatureType getXMLSignatureType() {
		return xmlSignatureType;
	}

	@Override
	public void setXMLSignatureType(XMLSignatureType xmlSignatureType) {
		this.xmlSignatureType = xmlSignatureType;
	}

	@Override
	public String getPDFSignatureReason() {
		return pdfSignatureReason;
	}

	@Override
	public void setPDFSignatureReason(String reason) {
		this.pdfSignatureReason = reason;
	}

	@Override
	public String getPDFSignatureLocation() {
		return pdfSignatureLocation;
	}

	@Override
	public void setPDFSignatureLocation(String location) {
		this.pdfSignatureLocation = location;
	}

	@Override
	public Boolean createTimestamp() {
		return createTimestamp;
	}

	@Override
	public void createTimestamp(Boolean createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	/**
	 * @return the template for a visible PDF signature chosen for this run, or null
	 */
	public SignatureFieldTemplate getSelectedPdfTemplate() {
		return selectedPdfTemplate;
	}

	@Override
	public String toString() {
		// Shows the number of files rather than the files themselves, with the options and the
		// target folder type and path.
		return "SignFormular[files=" + selectedFiles.size() + ", signatureType=" + signatureType + ", pdf="
				+ pdfSignatureType + ", xml=" + xmlSignatureType + ", timestamp=" + createTimestamp + ", target="
				+ getTargetFolderType() + " " + getTargetFolder() + "]";
	}
}
