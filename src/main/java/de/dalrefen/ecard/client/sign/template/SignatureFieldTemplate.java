package de.dalrefen.ecard.client.sign.template;

import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.drariren.csl.pdf.sign.PDFVisualSignatureDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * How a PDF signature is made visible: whether a free signature field is used, whether a new field
 * is placed when there is none, and for a new field its page, position and size, and the image it
 * shows (text when there is none). A template read from a file carries its own values; the dummy
 * template (no file) takes them from the sign settings.
 */
public class SignatureFieldTemplate {

	private static final Logger LOG = LogManager.getLogger(SignatureFieldTemplate.class);

	private final File file;
	private final String name;

	private boolean useSignatureField = true;
	private boolean createSignatureField = false;
	/** 1: first page, any other value: last page */
	private int page = -1;
	/** left edge, share of the page width */
	private double positionX = 0.1;
	/** upper edge, share of the page height from the bottom */
	private double positionY = 0.25;
	/** in cm */
	private double width = 6.0;
	/** in cm */
	private double height = 2.0;
	private String image = "";

	/**
	 * @param file the template file (XML properties), null for the dummy template
	 * @param name the name shown for the template
	 */
	public SignatureFieldTemplate(File file, String name) {
		this.file = file;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return true for the template without file, whose values come from the sign settings
	 */
	public boolean isDummy() {
		return file == null;
	}

	/**
	 * Reads the values of a template file; the dummy template has nothing to read.
	 */
	public void load() throws IOException {
		if (file == null) {
			return;
		}
		XMLProperties props = new XMLProperties(true);
		try (InputStream in = new FileInputStream(file)) {
			props.loadFromXML(in);
		}
		useSignatureField = Boolean.parseBoolean(props.getProperty("useSignatureField", Boolean.toString(useSignatureField)));
		createSignatureField = Boolean.parseBoolean(props.getProperty("createSignatureField", Boolean.toString(createSignatureField)));
		try {
			page = Integer.parseInt(props.getProperty("page", Integer.toString(page)));
			positionX = Double.parseDouble(props.getProperty("positionX", Double.toString(positionX)));
			positionY = Double.parseDouble(props.getProperty("positionY", Double.toString(positionY)));
			width = Double.parseDouble(props.getProperty("visualWidth", Double.toString(width)));
			height = Double.parseDouble(props.getProperty("visualHeight", Double.toString(height)));
		} catch (NumberFormatException e) {
			throw new IOException("template " + file + ": " + e.getMessage(), e);
		}
		image = props.getProperty("image", image);
		LOG.debug("Signaturfeld-Vorlage {} gelesen", file);
	}

	/**
	 * Takes the values from the visible PDF signature settings.
	 */
	public void fillTemplateFromSignConfig(SignConfig signConfig) {
		useSignatureField = signConfig.isPdfSignatureExtentionUseField();
		createSignatureField = signConfig.isPdfSignatureExtentionCreateField();
		page = signConfig.getPdfSignatureExtentionPage();
		positionX = signConfig.getPdfSignatureExtentionPositionX();
		positionY = signConfig.getPdfSignatureExtentionPositionY();
		width = signConfig.getPdfSignatureExtentionVisualWidth();
		height = signConfig.getPdfSignatureExtentionVisualHeight();
		image = signConfig.getPdfSignatureExtentionImage();
	}

	/**
	 * @return true if the signature is made visible in a free signature field
	 */
	public boolean useSignatureField() {
		return useSignatureField;
	}

	/**
	 * @return true if a new field is placed when the PDF has no free signature field
	 */
	public boolean createSignatureField() {
		return createSignatureField;
	}

	/**
	 * @return a new description of the visible signature: position as shares of the page, size in
	 *         cm, page, and the image if one is set
	 */
	public PDFVisualSignatureDetails getPDFOptions() {
		PDFVisualSignatureDetails details = new PDFVisualSignatureDetails();
		details.setPositionX(positionX);
		details.setPositionY(positionY);
		details.setSignatureWidth(width);
		details.setSignatureHeight(height);
		details.setPage(page);
		if (image != null && !image.isEmpty()) {
			details.setImageFile(new File(image));
		}
		return details;
	}
}
