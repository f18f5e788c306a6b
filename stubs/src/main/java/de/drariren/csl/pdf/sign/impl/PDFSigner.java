/*
 * Stand-in for the maker's signature library (csl): creates PAdES signatures (ETSI.CAdES.detached,
 * baseline B-B, B-T with a signature timestamp) with PDFBox 2 as an incremental update. The
 * signature fills a named empty field, or is placed visibly from PDFVisualSignatureDetails, or is
 * invisible. A visible signature shows the signer, date, reason and location, or an image.
 */
package de.drariren.csl.pdf.sign.impl;

import de.drariren.csl.pdf.sign.PDFSignMessageCode;
import de.drariren.csl.pdf.sign.PDFSigningPrepareException;
import de.drariren.csl.pdf.sign.PDFVisualSignatureDetails;
import de.drariren.csl.sign.impl.CAdESSigner;
import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.sign.impl.SignOptionsBuilder;
import de.drariren.csl.uom.sign.impl.SignerInfo;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * PAdES signature creation.
 */
public final class PDFSigner {

	private static final Logger LOG = LogManager.getLogger(PDFSigner.class);

	private static final float POINTS_PER_CM = 72f / 2.54f;
	/** Room for the CMS signature with certificate chain and timestamp token. */
	private static final int SIGNATURE_SIZE = 32768;

	private PDFSigner() {
	}

	/**
	 * Signs the PDF with the first signer of the options and writes source plus the incremental
	 * update to target.
	 *
	 * @throws CoreException "document is encrypted" for encrypted PDFs; PDFSigningPrepareException
	 *             when field or visible signature cannot be used
	 */
	public static void sign(File source, File target, PDFSignOptionsImpl pdfOptions, SignOptionsBuilder options)
			throws IOException, CoreException {
		if (options.getSignerInfos().isEmpty()) {
			throw new CoreException("no signer given");
		}
		SignerInfo signerInfo = options.getSignerInfos().get(0);
		X509Certificate certificate = CAdESSigner.checkSigner(signerInfo);
		PDDocument document;
		try {
			document = PDDocument.load(source);
		} catch (InvalidPasswordException e) {
			throw new CoreException("document is encrypted", e);
		}
		try (document; SignatureOptions signatureOptions = new SignatureOptions()) {
			if (document.isEncrypted()) {
				throw new CoreException("document is encrypted");
			}
			if (document.getNumberOfPages() == 0) {
				throw new CoreException("document has no pages");
			}
			Date signingTime = CAdESSigner.signingTime(signerInfo);
			String signerName = commonName(certificate);
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(COSName.getPDFName("ETSI.CAdES.detached"));
			signature.setName(signerName);
			signature.setReason(pdfOptions.getSignerReason());
			signature.setLocation(pdfOptions.getSignerLocation());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(signingTime);
			signature.setSignDate(calendar);

			int pageIndex = 0;
			PDRectangle rectangle = null;
			if (pdfOptions.getSignatureFieldName() != null) {
				PDSignatureField field = findField(document, pdfOptions.getSignatureFieldName());
				PDAnnotationWidget widget = field.getWidgets().get(0);
				pageIndex = pageOf(document, widget);
				rectangle = widget.getRectangle();
				field.getCOSObject().setItem(COSName.V, signature);
			} else if (pdfOptions.getVisualSignatureDetails() != null) {
				PDFVisualSignatureDetails details = pdfOptions.getVisualSignatureDetails();
				pageIndex = details.getPage() == 1 ? 0 : document.getNumberOfPages() - 1;
				rectangle = place(document.getPage(pageIndex), details);
			}
			signatureOptions.setPreferredSignatureSize(SIGNATURE_SIZE);
			signatureOptions.setPage(pageIndex);
			if (rectangle != null && rectangle.getWidth() > 0 && rectangle.getHeight() > 0) {
				File imageFile = pdfOptions.getVisualSignatureDetails() != null
						? pdfOptions.getVisualSignatureDetails().getImageFile() : null;
				signatureOptions.setVisualSignature(visualTemplate(document, pageIndex, rectangle,
						lines(signerName, signingTime, pdfOptions), imageFile));
			}

			CoreException[] failure = new CoreException[1];
			document.addSignature(signature, content -> {
				try {
					return CAdESSigner.signDetachedForPDF(content, options);
				} catch (CoreException e) {
					failure[0] = e;
					throw new IOException(e.getMessage(), e);
				}
			}, signatureOptions);
			try (OutputStream out = new FileOutputStream(target)) {
				document.saveIncremental(out);
			} catch (IOException e) {
				if (failure[0] != null) {
					throw failure[0];
				}
				throw e;
			}
			LOG.info("PDF signature written: {}", target);
		}
	}

	private static PDSignatureField findField(PDDocument document, String name) throws IOException, CoreException {
		for (PDSignatureField field : document.getSignatureFields()) {
			if (name.equals(field.getFullyQualifiedName()) || name.equals(field.getPartialName())) {
				if (field.getSignature() != null) {
					throw new PDFSigningPrepareException(PDFSignMessageCode.PDF_SIGNATURE_FIELD_ALREADY_SIGNED,
							"signature field is already signed: " + name);
				}
				return field;
			}
		}
		throw new PDFSigningPrepareException(PDFSignMessageCode.PDF_SIGNATURE_FIELD_NOT_FOUND,
				"signature field not found: " + name);
	}

	private static int pageOf(PDDocument document, PDAnnotationWidget widget) throws IOException {
		for (int i = 0; i < document.getNumberOfPages(); i++) {
			PDPage page = document.getPage(i);
			if (widget.getPage() != null && widget.getPage().getCOSObject() == page.getCOSObject()) {
				return i;
			}
			for (PDAnnotation annotation : page.getAnnotations()) {
				if (annotation.getCOSObject() == widget.getCOSObject()) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * The field rectangle in page space: the upper left corner from the crop box fractions, the
	 * size from centimetres, moved back onto the page where it sticks out.
	 */
	private static PDRectangle place(PDPage page, PDFVisualSignatureDetails details) throws CoreException {
		PDRectangle cropBox = page.getCropBox();
		float width = details.getSignatureWidth().floatValue() * POINTS_PER_CM;
		float height = details.getSignatureHeight().floatValue() * POINTS_PER_CM;
		if (width <= 0 || height <= 0 || width > cropBox.getWidth() || height > cropBox.getHeight()) {
			throw new PDFSigningPrepareException(PDFSignMessageCode.PDF_NOT_ENOUGH_SPACE_FOR_VIS_SIG,
					"visible signature " + width + "x" + height + " does not fit on the page " + cropBox.getWidth()
							+ "x" + cropBox.getHeight());
		}
		float left = cropBox.getLowerLeftX() + details.getPositionX().floatValue() * cropBox.getWidth();
		float top = cropBox.getLowerLeftY() + details.getPositionY().floatValue() * cropBox.getHeight();
		left = Math.max(cropBox.getLowerLeftX(), Math.min(left, cropBox.getUpperRightX() - width));
		top = Math.min(cropBox.getUpperRightY(), Math.max(top, cropBox.getLowerLeftY() + height));
		return new PDRectangle(left, top - height, width, height);
	}

	private static List<String> lines(String signerName, Date signingTime, PDFSignOptionsImpl pdfOptions) {
		List<String> lines = new ArrayList<>();
		lines.add("Digital signiert von");
		lines.add(signerName);
		lines.add("Datum: " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z").format(signingTime));
		if (pdfOptions.getSignerReason() != null) {
			lines.add("Grund: " + pdfOptions.getSignerReason());
		}
		if (pdfOptions.getSignerLocation() != null) {
			lines.add("Ort: " + pdfOptions.getSignerLocation());
		}
		return lines;
	}

	/**
	 * A one-page document whose signature widget carries the appearance; PDFBox copies rectangle and
	 * appearance from it. The appearance is turned against the page rotation so it reads upright.
	 */
	private static InputStream visualTemplate(PDDocument document, int pageIndex, PDRectangle rectangle,
			List<String> lines, File imageFile) throws IOException {
		PDPage sourcePage = document.getPage(pageIndex);
		int rotation = ((sourcePage.getRotation() % 360) + 360) % 360;
		try (PDDocument template = new PDDocument()) {
			PDPage page = new PDPage(sourcePage.getMediaBox());
			template.addPage(page);
			PDAcroForm acroForm = new PDAcroForm(template);
			template.getDocumentCatalog().setAcroForm(acroForm);
			PDSignatureField field = new PDSignatureField(acroForm);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			acroForm.setSignaturesExist(true);
			acroForm.setAppendOnly(true);
			acroForm.getCOSObject().setDirect(true);
			acroForm.getFields().add(field);
			widget.setRectangle(rectangle);

			boolean quarterTurn = rotation == 90 || rotation == 270;
			float width = quarterTurn ? rectangle.getHeight() : rectangle.getWidth();
			float height = quarterTurn ? rectangle.getWidth() : rectangle.getHeight();
			PDFormXObject form = new PDFormXObject(new PDStream(template));
			form.setResources(new PDResources());
			form.setFormType(1);
			form.setBBox(new PDRectangle(width, height));
			if (rotation != 0) {
				form.setMatrix(AffineTransform.getQuadrantRotateInstance(rotation / 90));
			}
			PDAppearanceDictionary appearance = new PDAppearanceDictionary();
			appearance.getCOSObject().setDirect(true);
			PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
			appearance.setNormalAppearance(appearanceStream);
			widget.setAppearance(appearance);
			try (PDPageContentStream content = new PDPageContentStream(template, appearanceStream)) {
				if (imageFile != null) {
					drawImage(content, width, height, PDImageXObject.createFromFileByContent(imageFile, template));
				} else {
					draw(content, width, height, lines);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			template.save(out);
			return new ByteArrayInputStream(out.toByteArray());
		}
	}

	private static void draw(PDPageContentStream content, float width, float height, List<String> lines)
			throws IOException {
		PDFont font = PDType1Font.HELVETICA;
		float margin = 3;
		List<String> printable = new ArrayList<>();
		float size = Math.min(10f, (height - 2 * margin) / (lines.size() * 1.2f));
		for (String line : lines) {
			String text = printable(font, line);
			printable.add(text);
			float textWidth = font.getStringWidth(text) / 1000f;
			if (textWidth > 0) {
				size = Math.min(size, (width - 2 * margin) / textWidth);
			}
		}
		size = Math.max(size, 1f);
		content.setLineWidth(1f);
		content.setStrokingColor(0.1f, 0.2f, 0.5f);
		content.addRect(1f, 1f, width - 2f, height - 2f);
		content.stroke();
		content.setNonStrokingColor(0f, 0f, 0f);
		content.beginText();
		content.setFont(font, size);
		content.newLineAtOffset(margin, height - margin - size);
		for (String line : printable) {
			content.showText(line);
			content.newLineAtOffset(0, -size * 1.2f);
		}
		content.endText();
	}

	/**
	 * The image as large as fits into the box, keeping its proportions, centred.
	 */
	private static void drawImage(PDPageContentStream content, float width, float height, PDImageXObject image)
			throws IOException {
		float margin = 3;
		float scale = Math.min((width - 2 * margin) / image.getWidth(), (height - 2 * margin) / image.getHeight());
		float imageWidth = image.getWidth() * scale;
		float imageHeight = image.getHeight() * scale;
		content.drawImage(image, (width - imageWidth) / 2, (height - imageHeight) / 2, imageWidth, imageHeight);
	}

	/**
	 * Replaces characters the standard font cannot show.
	 */
	private static String printable(PDFont font, String text) throws IOException {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			String character = String.valueOf(text.charAt(i));
			try {
				font.encode(character);
				result.append(character);
			} catch (IllegalArgumentException e) {
				result.append('?');
			}
		}
		return result.toString();
	}

	private static String commonName(X509Certificate certificate) {
		X500Name name = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
		RDN[] commonNames = name.getRDNs(BCStyle.CN);
		if (commonNames.length > 0) {
			return IETFUtils.valueToString(commonNames[0].getFirst().getValue());
		}
		return certificate.getSubjectX500Principal().getName();
	}
}
