/*
 * Checks how a field drawn on a page preview is turned into PDF points by
 * VisibleSignatureField.createFieldFromPanel and PdfImagePanel, on an upright page and on one
 * turned by 90 degrees, and how isOnCropBox refuses rectangles that leave the preview. It also
 * opens AdvancedPDFDialog on the Swing event thread, once without a process and once for a broken
 * file, and drags a field onto the page to check that a later width change is what gets saved. The
 * dialog tests need a display and are skipped when headless; they call Fixture.init themselves and
 * clear the selected field in the shared SignConfig afterwards.
 */
package de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.dalrefen.ecard.client.Fixture;
import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.PDFMetaData;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.SignatureField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A signature field drawn on the page preview (55 pixels for 72 PDF points) lands where it
 * was drawn, also on a page turned by 90 degrees, and a field reaching off the page is refused.
 */
class VisibleSignatureFieldTest {

	/**
	 * pageNo is 1-based, hence the index pageNo - 1 into the metadata's page list.
	 */
	private static PdfImagePanel panel(PDFMetaData metaData, int pageNo) {
		return new PdfImagePanel(null, new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB),
				metaData.getPages().get(pageNo - 1));
	}

	private static SignatureField drawn(PDFMetaData metaData, int pageNo, String name, Rectangle pixels) {
		// The rectangle is in preview pixels, measured from the top left of the preview.
		SignatureField field = new SignatureField(pixels.x, pixels.y, pixels.width, pixels.height);
		field.setFieldName(name);
		field.setPageNo(pageNo);
		field.setUsableForSigning(true);
		// Returns the field converted to PDF points for the page given by pageNo.
		return VisibleSignatureField.createFieldFromPanel(field, panel(metaData, pageNo)).getSignatureField();
	}

	private static void assertPoints(float x, float y, float width, float height, PDRectangle actual) {
		float[] expected = {x, y, width, height};
		float[] got = {actual.getLowerLeftX(), actual.getLowerLeftY(), actual.getWidth(), actual.getHeight()};
		for (int i = 0; i < 4; i++) {
			// 1.5 points absorbs rounding in the pixel to point conversion, where one pixel is
			// 72/55, about 1.31 points.
			assertEquals(expected[i], got[i], 1.5f, actual.toString());
		}
	}

	@Test
	void drawnFieldLandsWhereDrawnAlsoOnARotatedPage(@TempDir Path dir) throws Exception {
		File pdf = Fixture.pdf(dir.resolve("felder.pdf").toFile(), 0, 90);
		File withFields = dir.resolve("mit-feldern.pdf").toFile();
		try (PDFMetaData metaData = PdfUtils.getPdfMetaData(pdf);
				OutputStream out = new FileOutputStream(withFields)) {
			// 55, 55, 110, 55 pixels scale by 72/55 to 72, 72, 144, 72 points; with PDF's origin
			// at the bottom, y becomes 842 - 72 - 72 = 698.
			metaData.addSignatureField(drawn(metaData, 1, "aufrecht", new Rectangle(55, 55, 110, 55)));
			// 55, 110, 110, 55 pixels are 72, 144, 144, 72 points; on the turned page the preview
			// y of 144 becomes the lower left x, the preview x of 72 the lower left y, and width
			// and height swap to 72 by 144.
			metaData.addSignatureField(drawn(metaData, 2, "gedreht", new Rectangle(55, 110, 110, 55)));
			metaData.saveFile(out);
		}
		try (PDDocument document = PDDocument.load(withFields)) {
			PDRectangle upright = null;
			PDRectangle turned = null;
			for (PDSignatureField field : document.getSignatureFields()) {
				PDRectangle rectangle = field.getWidgets().get(0).getRectangle();
				if ("aufrecht".equals(field.getPartialName())) {
					upright = rectangle;
				} else if ("gedreht".equals(field.getPartialName())) {
					turned = rectangle;
				}
			}
			// A4 upright (595 x 842 pt): 72 pt from the left and from the top edge, 144 x 72 pt
			assertPoints(72, 842 - 72 - 72, 144, 72, upright);
			// turned by 90 degrees the preview's x runs up the page and its y to the right
			assertPoints(144, 72, 72, 144, turned);
		}
	}

	@Test
	void fieldReachingOffThePageIsRefused(@TempDir Path dir) throws Exception {
		File pdf = Fixture.pdf(dir.resolve("seiten.pdf").toFile(), 0, 90);
		try (PDFMetaData metaData = PdfUtils.getPdfMetaData(pdf)) {
			// preview of A4 upright: 455 x 643 pixels; turned: 643 x 455
			PdfImagePanel upright = panel(metaData, 1);
			// 595 and 842 points times 55/72 give about 455 by 643 pixels; 340 + 110 = 450 and 580
			// + 55 = 635 both fit.
			assertTrue(upright.isOnCropBox(340, 580, 110, 55));
			// 400 + 110 = 510 exceeds the width of 455.
			assertFalse(upright.isOnCropBox(400, 55, 110, 55));
			// 600 + 55 = 655 exceeds the height of 643, and the next case starts left of the page.
			assertFalse(upright.isOnCropBox(55, 600, 110, 55));
			assertFalse(upright.isOnCropBox(-5, 55, 110, 55));
			PdfImagePanel turned = panel(metaData, 2);
			// Turned, the preview is 643 wide, so 500 + 110 = 610 fits, while 420 + 55 = 475
			// exceeds the height of 455.
			assertTrue(turned.isOnCropBox(500, 55, 110, 55));
			assertFalse(turned.isOnCropBox(55, 420, 110, 55));
		}
	}

	/** Opens the field dialog as the program does. */
	private static AdvancedPDFDialog open(ProcessName process, File file) throws Exception {
		// The dialog has to be shown on screen, so the test is skipped without a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Fixture.init();
		AdvancedPDFDialog[] dialog = new AdvancedPDFDialog[1];
		// The dialog is built on the event thread; the one-element array carries it out of the
		// lambda.
		SwingUtilities.invokeAndWait(() -> dialog[0] = new AdvancedPDFDialog(process, file));
		return dialog[0];
	}

	/**
	 * Searches the component tree depth first and returns the first component with the given name,
	 * or null.
	 */
	private static Component named(Container container, String name) {
		for (Component component : container.getComponents()) {
			Component found = name.equals(component.getName()) ? component
					: component instanceof Container ? named((Container) component, name) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void dialogOpensWithoutProcessSettingsAndForAFileThatIsNoPdf(@TempDir Path dir) throws Exception {
		File pdf = Fixture.pdf(dir.resolve("seite.pdf").toFile(), 0);
		File broken = Files.writeString(dir.resolve("kaputt.pdf"), "kein PDF").toFile();
		// A null process and a file that does not parse as a PDF must both still give a visible
		// dialog.
		for (AdvancedPDFDialog dialog : new AdvancedPDFDialog[] {open(null, pdf), open(SignProcess.PROCESS_NAME, broken)}) {
			assertTrue(dialog.isShowing());
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}

	@Test
	void widthChangedOnADrawnFieldIsTheWidthOfTheSavedField(@TempDir Path dir) throws Exception {
		File pdf = Fixture.pdf(dir.resolve("breit.pdf").toFile(), 0);
		AdvancedPDFDialog dialog = open(SignProcess.PROCESS_NAME, pdf);
		SignConfig config = (SignConfig) Document.getInstance().getProcessFactory().getProcess(SignProcess.PROCESS_NAME)
				.getConfig();
		try {
			JSpinner width = Fixture.find(dialog, JSpinner.class);
			SwingUtilities.invokeAndWait(() -> {
				// The first spinner in the dialog is set to 20 before the field is drawn, so the
				// drawn field starts with that width.
				width.setValue(20);
				// drag the single field from its shape onto the page
				JLabel square = (JLabel) named(dialog, "oneSquare");
				// The drop point lies 150 pixels beyond the width of the content pane's west
				// component.
				int west = ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.WEST)
						.getWidth();
				dialog.mouseDragged(new MouseEvent(square, MouseEvent.MOUSE_DRAGGED, 0, 0, west + 150, 100, 0, false));
				dialog.mouseReleased(new MouseEvent(square, MouseEvent.MOUSE_RELEASED, 0, 0, west + 150, 100, 1, false));
			});
			SwingUtilities.invokeAndWait(() -> {
				// Exactly one field must have been drawn before the width is changed to 40 and the
				// field taken over.
				assertEquals(1, Fixture.find(dialog, JTable.class).getRowCount());
				width.setValue(40);
				Fixture.button(dialog, Messages.getString("dialog.pdf.button.assume")).doClick();
			});
			try (PDDocument document = PDDocument.load(pdf)) {
				// 40 mm are 113.4 points
				assertEquals(113.4f, document.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth(), 3f);
			}
		} finally {
			// Clears the field left selected in the shared SignConfig so later sign runs do not
			// use it.
			config.setSelectedSignatureField(null);
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}
}
