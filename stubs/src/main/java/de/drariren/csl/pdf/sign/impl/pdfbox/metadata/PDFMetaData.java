/*
 * Stand-in for the maker's signature library (csl): reads a PDF with PDFBox 2 for the signature
 * field dialog (pages, rendered previews, signature fields), adds empty signature fields and saves
 * the document as an incremental update, so existing signatures stay valid.
 */
package de.drariren.csl.pdf.sign.impl.pdfbox.metadata;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * A PDF held in memory. Close it when done.
 */
public class PDFMetaData implements Closeable {

	private static final Logger LOG = LogManager.getLogger(PDFMetaData.class);

	private final PDDocument document;
	private PDFRenderer renderer;
	private List<Page> pages;

	/**
	 * Reads the whole stream; the caller may close it afterwards.
	 */
	public PDFMetaData(InputStream inputStream) throws IOException {
		document = PDDocument.load(inputStream.readAllBytes());
	}

	PDDocument getDocument() {
		return document;
	}

	PDFRenderer getRenderer() {
		if (renderer == null) {
			renderer = new PDFRenderer(document);
		}
		return renderer;
	}

	public int getNumberOfPages() {
		return document.getNumberOfPages();
	}

	public List<Page> getPages() {
		if (pages == null) {
			pages = new ArrayList<>();
			for (int i = 0; i < document.getNumberOfPages(); i++) {
				pages.add(new Page(this, i));
			}
		}
		return pages;
	}

	List<SignatureField> getSignatureFields(int pageIndex) {
		List<SignatureField> result = new ArrayList<>();
		PDPage page = document.getPage(pageIndex);
		PDRectangle cropBox = page.getCropBox();
		Map<COSDictionary, Boolean> annotations = annotationsOf(page);
		try {
			for (PDSignatureField field : document.getSignatureFields()) {
				for (PDAnnotationWidget widget : field.getWidgets()) {
					boolean onPage = annotations.containsKey(widget.getCOSObject())
							|| (widget.getPage() != null && widget.getPage().getCOSObject() == page.getCOSObject());
					if (!onPage) {
						continue;
					}
					PDRectangle rect = widget.getRectangle();
					if (rect == null) {
						continue;
					}
					SignatureField signatureField = new SignatureField(rect.getLowerLeftX() - cropBox.getLowerLeftX(),
							rect.getLowerLeftY() - cropBox.getLowerLeftY(), rect.getWidth(), rect.getHeight());
					signatureField.setFieldName(field.getFullyQualifiedName());
					signatureField.setPageNo(pageIndex + 1);
					signatureField.setUsableForSigning(field.getSignature() == null);
					result.add(signatureField);
				}
			}
		} catch (IOException e) {
			LOG.error("signature fields not readable", e);
		}
		return result;
	}

	private static Map<COSDictionary, Boolean> annotationsOf(PDPage page) {
		Map<COSDictionary, Boolean> result = new IdentityHashMap<>();
		COSBase annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
		if (annots instanceof COSArray) {
			for (COSBase annot : (COSArray) annots) {
				COSBase object = annot instanceof COSObject ? ((COSObject) annot).getObject() : annot;
				if (object instanceof COSDictionary) {
					result.put((COSDictionary) object, Boolean.TRUE);
				}
			}
		}
		return result;
	}

	/**
	 * Adds an empty signature field (no appearance) on the field's page, at the field's position
	 * (see {@link SignatureField} for the units).
	 */
	public void addSignatureField(SignatureField signatureField) throws IOException {
		if (signatureField.getPageNo() < 1 || signatureField.getPageNo() > document.getNumberOfPages()) {
			throw new IOException("no page " + signatureField.getPageNo() + " for field " + signatureField.getFieldName());
		}
		PDDocumentCatalog catalog = document.getDocumentCatalog();
		PDAcroForm acroForm = catalog.getAcroForm();
		if (acroForm == null) {
			acroForm = new PDAcroForm(document);
			catalog.setAcroForm(acroForm);
		}
		PDPage page = document.getPage(signatureField.getPageNo() - 1);
		PDRectangle cropBox = page.getCropBox();

		PDSignatureField field = new PDSignatureField(acroForm);
		field.setPartialName(signatureField.getFieldName());
		PDAnnotationWidget widget = field.getWidgets().get(0);
		widget.setRectangle(new PDRectangle(cropBox.getLowerLeftX() + signatureField.getX(),
				cropBox.getLowerLeftY() + signatureField.getY(), signatureField.getWidth(), signatureField.getHeight()));
		widget.setPage(page);
		widget.setPrinted(true);

		List<PDAnnotation> annotations = page.getAnnotations();
		annotations.add(widget);
		page.setAnnotations(annotations);
		List<PDField> fields = acroForm.getFields();
		fields.add(field);
		acroForm.setFields(fields);

		catalog.getCOSObject().setNeedToBeUpdated(true);
		acroForm.getCOSObject().setNeedToBeUpdated(true);
		page.getCOSObject().setNeedToBeUpdated(true);
		LOG.debug("signature field {} added", signatureField);
	}

	/**
	 * Writes the document with its changes as an incremental update of the original.
	 */
	public void saveFile(OutputStream outputStream) throws IOException {
		document.saveIncremental(outputStream);
	}

	@Override
	public void close() throws IOException {
		document.close();
	}
}
