package de.dalrefen.ecard.client.sign.control.process.impl;

import de.dalrefen.ecard.client.control.process.ProcessConfigI;
import de.dalrefen.ecard.client.util.XMLProperties;
import de.drariren.csl.SignerValidationProcessor;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.SignatureField;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings of the sign process kept in its properties: deleting the sources, the share of files
 * that must have been looked at before signing, the visible PDF signature, and the addresses of
 * the signing servers. The signature field chosen in the PDF dialog is kept only for the run.
 */
public class SignConfig implements ProcessConfigI {

	private static final Logger LOG = LogManager.getLogger(SignConfig.class);

	private static final String DELETE_SOURCE = "deleteSource";

	private static final String VISUALIZATION_NODE = "visualization";
	private static final String USE_VIEW_FILE = "useViewFile";
	private static final String PERCENT_OF_VIEWED = "percentOfViewed";

	private static final String PDF_NODE = "pdfSignatureExtention";
	private static final String PDF_PAGE = "page";
	private static final String PDF_WIDTH = "visualWidth";
	private static final String PDF_HEIGHT = "visualHeight";
	private static final String PDF_USE_FIELD = "useSignatureField";
	private static final String PDF_CREATE_FIELD = "createSignatureField";
	private static final String PDF_POSITION_X = "positionX";
	private static final String PDF_POSITION_Y = "positionY";
	private static final String PDF_IMAGE = "image";

	private static final String DRARIREN_NODE = "drarirenServer";
	private static final String BNOTK_NODE = "bnotkServer";
	private static final String URL = "url";
	private static final String PROFILE = "profile";

	private static final int DEFAULT_PERCENT_OF_VIEWED = 100;
	/** -1: last page, 1: first page */
	private static final int DEFAULT_PDF_PAGE = -1;
	/** in cm */
	private static final double DEFAULT_PDF_WIDTH = 6.0;
	/** in cm */
	private static final double DEFAULT_PDF_HEIGHT = 2.0;
	/** upper left corner of a new visible PDF signature, as share of the page width from the left */
	private static final double DEFAULT_PDF_POSITION_X = 0.1;
	/** upper left corner of a new visible PDF signature, as share of the page height from the bottom */
	private static final double DEFAULT_PDF_POSITION_Y = 0.25;

	private boolean deleteSource = false;

	private boolean useViewFile = false;

	private int percentOfViewed = DEFAULT_PERCENT_OF_VIEWED;

	private int pdfSignatureExtentionPage = DEFAULT_PDF_PAGE;

	private double pdfSignatureExtentionVisualWidth = DEFAULT_PDF_WIDTH;

	private double pdfSignatureExtentionVisualHeight = DEFAULT_PDF_HEIGHT;

	private boolean pdfSignatureExtentionUseField = true;

	private boolean pdfSignatureExtentionCreateField = false;

	private double pdfSignatureExtentionPositionX = DEFAULT_PDF_POSITION_X;

	private double pdfSignatureExtentionPositionY = DEFAULT_PDF_POSITION_Y;

	private String pdfSignatureExtentionImage = "";

	private String drarirenServerUrl = "";
	private String drarirenServerProfile = "";

	private String bnotkServerUrl = "";

	private SignatureField selectedSignatureField;

	@Override
	public boolean load(XMLProperties props) {
		if (props == null) {
			return false;
		}
		deleteSource = Boolean.parseBoolean(props.getProperty(DELETE_SOURCE, "false"));

		Properties visualization = props.getPropertiesForNode(VISUALIZATION_NODE);
		useViewFile = Boolean.parseBoolean(visualization.getProperty(USE_VIEW_FILE, "false"));
		percentOfViewed = Math.max(0, Math.min(100,
				parseInt(visualization.getProperty(PERCENT_OF_VIEWED), DEFAULT_PERCENT_OF_VIEWED)));

		Properties pdf = props.getPropertiesForNode(PDF_NODE);
		pdfSignatureExtentionPage = parseInt(pdf.getProperty(PDF_PAGE), DEFAULT_PDF_PAGE);
		pdfSignatureExtentionVisualWidth = parseDouble(pdf.getProperty(PDF_WIDTH), DEFAULT_PDF_WIDTH);
		pdfSignatureExtentionVisualHeight = parseDouble(pdf.getProperty(PDF_HEIGHT), DEFAULT_PDF_HEIGHT);
		pdfSignatureExtentionUseField = Boolean.parseBoolean(pdf.getProperty(PDF_USE_FIELD, "true"));
		pdfSignatureExtentionCreateField = Boolean.parseBoolean(pdf.getProperty(PDF_CREATE_FIELD, "false"));
		pdfSignatureExtentionPositionX = parseDouble(pdf.getProperty(PDF_POSITION_X), DEFAULT_PDF_POSITION_X);
		pdfSignatureExtentionPositionY = parseDouble(pdf.getProperty(PDF_POSITION_Y), DEFAULT_PDF_POSITION_Y);
		pdfSignatureExtentionImage = pdf.getProperty(PDF_IMAGE, "");

		Properties drariren = props.getPropertiesForNode(DRARIREN_NODE);
		drarirenServerUrl = drariren.getProperty(URL, "");
		drarirenServerProfile = drariren.getProperty(PROFILE, "");
		SignerValidationProcessor.getInstance().setSigningServer(drarirenServerUrl, drarirenServerProfile);

		Properties bnotk = props.getPropertiesForNode(BNOTK_NODE);
		bnotkServerUrl = bnotk.getProperty(URL, "");
		return true;
	}

	@Override
	public void store(XMLProperties props) {
		props.setProperty(DELETE_SOURCE, Boolean.toString(deleteSource));

		XMLProperties visualization = new XMLProperties();
		visualization.setProperty(USE_VIEW_FILE, Boolean.toString(useViewFile));
		visualization.setProperty(PERCENT_OF_VIEWED, Integer.toString(percentOfViewed));
		props.addAll(VISUALIZATION_NODE, visualization);

		XMLProperties pdf = new XMLProperties();
		pdf.setProperty(PDF_PAGE, Integer.toString(pdfSignatureExtentionPage));
		pdf.setProperty(PDF_WIDTH, Double.toString(pdfSignatureExtentionVisualWidth));
		pdf.setProperty(PDF_HEIGHT, Double.toString(pdfSignatureExtentionVisualHeight));
		pdf.setProperty(PDF_USE_FIELD, Boolean.toString(pdfSignatureExtentionUseField));
		pdf.setProperty(PDF_CREATE_FIELD, Boolean.toString(pdfSignatureExtentionCreateField));
		pdf.setProperty(PDF_POSITION_X, Double.toString(pdfSignatureExtentionPositionX));
		pdf.setProperty(PDF_POSITION_Y, Double.toString(pdfSignatureExtentionPositionY));
		pdf.setProperty(PDF_IMAGE, nonNull(pdfSignatureExtentionImage));
		props.addAll(PDF_NODE, pdf);

		XMLProperties drariren = new XMLProperties();
		drariren.setProperty(URL, nonNull(drarirenServerUrl));
		drariren.setProperty(PROFILE, nonNull(drarirenServerProfile));
		props.addAll(DRARIREN_NODE, drariren);

		XMLProperties bnotk = new XMLProperties();
		bnotk.setProperty(URL, nonNull(bnotkServerUrl));
		props.addAll(BNOTK_NODE, bnotk);
	}

	private static String nonNull(String value) {
		return value != null ? value : "";
	}

	private static int parseInt(String value, int defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			LOG.warn("not a number: {}", value);
			return defaultValue;
		}
	}

	private static double parseDouble(String value, double defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			LOG.warn("not a number: {}", value);
			return defaultValue;
		}
	}

	public boolean useDeleteSource() {
		return deleteSource;
	}

	public void useDeleteSource(boolean deleteSource) {
		this.deleteSource = deleteSource;
	}

	/**
	 * @return true if a share of the files must have been looked at before they are signed
	 */
	public boolean isUseViewFile() {
		return useViewFile;
	}

	public void setUseViewFile(boolean useViewFile) {
		this.useViewFile = useViewFile;
	}

	/**
	 * @return the share of the files (in percent) that must have been looked at
	 */
	public int getPercentOfViewed() {
		return percentOfViewed;
	}

	public void setPercentOfViewed(int percentOfViewed) {
		this.percentOfViewed = Math.max(0, Math.min(100, percentOfViewed));
	}

	/**
	 * @return the page of a new visible PDF signature: -1 the last page, 1 the first page
	 */
	public int getPdfSignatureExtentionPage() {
		return pdfSignatureExtentionPage;
	}

	public void setPdfSignatureExtentionPage(int page) {
		this.pdfSignatureExtentionPage = page;
	}

	/**
	 * @return the width of a new visible PDF signature in cm
	 */
	public double getPdfSignatureExtentionVisualWidth() {
		return pdfSignatureExtentionVisualWidth;
	}

	public void setPdfSignatureExtentionVisualWidth(double width) {
		this.pdfSignatureExtentionVisualWidth = width;
	}

	/**
	 * @return the height of a new visible PDF signature in cm
	 */
	public double getPdfSignatureExtentionVisualHeight() {
		return pdfSignatureExtentionVisualHeight;
	}

	public void setPdfSignatureExtentionVisualHeight(double height) {
		this.pdfSignatureExtentionVisualHeight = height;
	}

	/**
	 * @return true if PDF signatures are made visible in a free signature field
	 */
	public boolean isPdfSignatureExtentionUseField() {
		return pdfSignatureExtentionUseField;
	}

	public void setPdfSignatureExtentionUseField(boolean useField) {
		this.pdfSignatureExtentionUseField = useField;
	}

	/**
	 * @return true if a new signature field is placed when a PDF has no free one
	 */
	public boolean isPdfSignatureExtentionCreateField() {
		return pdfSignatureExtentionCreateField;
	}

	public void setPdfSignatureExtentionCreateField(boolean createField) {
		this.pdfSignatureExtentionCreateField = createField;
	}

	/**
	 * @return the left edge of a new visible PDF signature as share (0..1) of the page width
	 */
	public double getPdfSignatureExtentionPositionX() {
		return pdfSignatureExtentionPositionX;
	}

	/**
	 * @return the upper edge of a new visible PDF signature as share (0..1) of the page height,
	 *         counted from the bottom
	 */
	public double getPdfSignatureExtentionPositionY() {
		return pdfSignatureExtentionPositionY;
	}

	/**
	 * @return the path of the image shown in a visible PDF signature, empty for text
	 */
	public String getPdfSignatureExtentionImage() {
		return pdfSignatureExtentionImage;
	}

	public void setPdfSignatureExtentionImage(String image) {
		this.pdfSignatureExtentionImage = image;
	}

	public String getDrarirenServerUrl() {
		return drarirenServerUrl;
	}

	public void setDrarirenServerUrl(String url) {
		this.drarirenServerUrl = url;
		SignerValidationProcessor.getInstance().setSigningServer(drarirenServerUrl, drarirenServerProfile);
	}

	public String getDrarirenServerProfile() {
		return drarirenServerProfile;
	}

	public void setDrarirenServerProfile(String profile) {
		this.drarirenServerProfile = profile;
		SignerValidationProcessor.getInstance().setSigningServer(drarirenServerUrl, drarirenServerProfile);
	}

	public String getBNotKServerUrl() {
		return bnotkServerUrl;
	}

	public void setBNotKServerUrl(String url) {
		this.bnotkServerUrl = url;
	}

	/**
	 * @return the signature field chosen in the PDF dialog, or null
	 */
	public SignatureField getSelectedSignatureField() {
		return selectedSignatureField;
	}

	public void setSelectedSignatureField(SignatureField selectedSignatureField) {
		this.selectedSignatureField = selectedSignatureField;
	}
}
