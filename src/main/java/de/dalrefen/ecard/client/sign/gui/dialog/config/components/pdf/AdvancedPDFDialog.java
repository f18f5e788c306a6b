/*
 * Shows the pages of a PDF file in a Swing frame, lists its signature fields that can be used for
 * signing, and lets the user drop new fields, one at a time or as a grid, onto the shown page. The
 * user then picks one field; Assume writes all new fields into the file and hands the picked field
 * to the process configuration. The constructor reads the file into PDFMetaData, initMetaData
 * pre-renders the first and last page and maps every field to its one-based page, and initGUI then
 * builds the shape and detail controls, the field table with its buttons, and the page view with
 * navigation. New fields live in the current PdfImagePanel's temp list, which is passed on to each
 * replacement panel when the page changes. selectedPage, the pixel sizes taken from the spinners
 * and selectedSignatureField are shared by the listeners and actions and are read on the event
 * thread.
 */
package de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.action.AbstractSignerAction;
import de.dalrefen.ecard.client.action.ContextSensitiveHelpAction;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.process.ProcessName;
import de.dalrefen.ecard.client.control.step.Step;
import de.dalrefen.ecard.client.gui.GUIUtils;
import de.dalrefen.ecard.client.gui.MultiLineTooltips;
import de.dalrefen.ecard.client.gui.SignerTheme;
import de.dalrefen.ecard.client.gui.dialog.ErrorDialog;
import de.dalrefen.ecard.client.gui.dialog.RedundantErrorDialog;
import de.dalrefen.ecard.client.gui.dialog.config.ComponentUtils;
import de.dalrefen.ecard.client.gui.view.component.buttons.IconButton;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.sign.control.process.impl.SignConfig;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.PDFMetaData;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.Page;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.SignatureField;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.rendering.ImageType;

/**
 * Registers itself as mouse and motion listener on the two shape labels only: a drag from a label
 * shows a preview on the glass pane, and the release turns the preview into new fields on the
 * current page.
 */
public class AdvancedPDFDialog extends JFrame implements ImageObserver, MouseMotionListener, MouseListener {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LogManager.getLogger(AdvancedPDFDialog.class);

	/**
	 * Name given to the single-field shape label; mouseDragged and mouseReleased compare the event
	 * source's name with it to choose a 1x1 layout, while the grid label is recognised by its
	 * literal name "multiSquare".
	 */
	private static final String ONE_SQUARE = "oneSquare";
	
	/**
	 * Joins current page and page count in the navigation text field, so page 3 of 10 reads as 3,
	 * this splitter, then 10; handledKeyPressedEvent parses the whole text as a number, so a jump
	 * only works after focus has emptied the field.
	 */
	private final String pageStringSplitter = " "+ Messages.getString("dialog.pdf.navigate.page.splitter") + " ";

	// unsichtbarer Platz in Pixel der zwischen den Feldern bei
	// MultiSignaturfeld liegt
	private static final Integer HORIZONTAL_SIGFIELD_PADDING = 5;
	/**
	 * The padding is added only between neighbouring fields, never after the last one: three
	 * columns of width 100 give 3 * 100 + 2 * 5 = 310 pixels.
	 */
	private static final Integer VERTICAL_SIGFIELD_PADDING = 5;
	
	// number of pdf pages
	private int numberOfPages;
	// actual pdf pages
	private transient List<Page> pdfPages;
	// selected page (zero-based)
	private int selectedPage;
	// selected page shown in the GUI (one-based)
	private int selectedPageGUI;
	// first pdf page
	private transient BufferedImage pdfFirstPageImage;
	// last pdf page
	private transient BufferedImage pdfLastPageImage;
	// pdf panel
	private JPanel pdfPanel;
	// textfield with current page and pdf pages
	private JTextField numberOfPagesTextField;
	// pdf panel with image
	private PdfImagePanel pdfImagePanel;
	// pdf signableSignatureFieldMap
	private transient HashMap<SignatureField, Integer> signableSignatureFieldMap = new HashMap<>();
	// pdf allSignatureFieldMap
	private transient HashMap<SignatureField, Integer> allSignatureFieldMap = new HashMap<>();

	// panel empfaengt MausEvents
	private PDFGlassPane glassPane;
	/**
	 * Non-null only while a drag from a shape label is in progress; mouseDragged creates it on the
	 * first drag event and mouseReleased sets it back to null after placing the fields.
	 */
	private transient BufferedImage glassPaneImage;
	/**
	 * Kept so mouseReleased can subtract its width when turning a mouse x relative to a shape
	 * label into an x on the page panel.
	 */
	private JPanel westPanel;

	/**
	 * Grid size for the multi-field shape; read when a drag starts and again when it is released,
	 * and ignored for the single shape.
	 */
	private JSpinner rowCount;
	private JSpinner columnCount;
	/**
	 * Holds the name prefix; getFieldName appends a counter to it for each new field.
	 */
	private JTextField sigField;

	private final File selectedPdfFile;
	private transient PDFMetaData pdfMetaData;

	/**
	 * Rows hold a Boolean check mark, the field name and the one-based page number; every rebuild
	 * lists the signable fields from the document first and the new temp fields after them.
	 */
	private final SignatureFieldDataModel signatureFieldListModel = new SignatureFieldDataModel();

	private JTable signatureFieldTable = null;
	private final IconButton undoButton = new IconButton();
	private final IconButton assumeButton = new IconButton();
	private final IconButton cancelButton = new IconButton();
	/**
	 * The field Assume hands to the configuration; set by clicks on the page, by table selection
	 * and by placing new fields. Spinner changes resize it only while it is one of the temp
	 * fields.
	 */
	private transient VisibleSignatureField selectedSignatureField;

	private transient ProcessI process = null;
	private transient SignConfig signConfig = null;
	// Korrektur Pixel der neue Signaturfelder
	// 72 DPI / 25.4 mm per inch: points per millimetre
	private static final float CORRECTION = 2.8346457f;

	/**
	 * Field size in panel pixels, derived from the millimetre spinners through
	 * PdfImagePanel.scaled and CORRECTION; 120 multiplied by CORRECTION alone is 340.16, which
	 * rounds to 340.
	 */
	private Integer sigFieldWidth;
	private Integer sigFieldHeight;

	/**
	 * Builds and shows the frame; the constructor only returns once setVisible(true) has been
	 * called. A null processName leaves process and signConfig null, so the default sizes and
	 * first page are used; a null file opens the frame without pages.
	 */
	public AdvancedPDFDialog(ProcessName processName, File pdfFile) {
		numberOfPages = 0;
		selectedPage = 0;
		selectedPageGUI = 1;
		LOG.trace("");
		// The icon and theme are taken from the main frame only when the application has one.
		if (Document.getInstance().getFrame() != null) {
			setIconImage(Document.getInstance().getFrame().getIconImage());
			GUIUtils.setSignerThemeInUIManager();
		}

		// Lets a title-bar close release the loaded document, since HIDE_ON_CLOSE only hides the
		// frame.
		addWindowListener(new CleanUpWindowListener());

		if (processName != null) {
			// The process configuration is cast to SignConfig, so a process with any other
			// configuration type throws ClassCastException here.
			this.process = Document.getInstance().getProcessFactory().getProcess(processName);
			this.signConfig = (SignConfig) this.process.getConfig();
		}

		selectedPdfFile = pdfFile;

		if (selectedPdfFile != null) {

			setTitle(Messages.getString("dialog.pdf.exists.title") + " " + selectedPdfFile.getName());
			// try-with-resources closes the input stream as soon as PDFMetaData is built; on
			// IOException pdfMetaData stays null and the frame opens with zero pages.
			try (FileInputStream fileInputStream = new FileInputStream(selectedPdfFile)) {
				this.pdfMetaData = new PDFMetaData(fileInputStream);
			} catch (IOException e) {
				LOG.error("", e);
			}

		} else {

			// show a new window without a pdf document
			setTitle(Messages.getString("dialog.pdf.title"));
		}

		// Closing only hides the frame; the document is released by CleanUpWindowListener or by
		// the Cancel and Assume actions.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		// initMetaData has to run before initGUI, because the field table and the page view read
		// the maps, the page list and the pre-rendered images.
		initMetaData();
		initGUI();

		// pack() sets the size to the preferred size first, so the centring below uses real
		// dimensions: a 800 pixel wide frame on a 1920 pixel screen gets x = (1920 - 800) / 2 =
		// 560.
		pack();
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		final Dimension screenSize = toolkit.getScreenSize();
		LOG.trace("screenSize : {}:{}", screenSize.width, screenSize.height);
		LOG.trace("component  : {}:{}", getWidth(), getHeight());
		final int x = (screenSize.width - getWidth()) / 2;
		final int y = (screenSize.height - getHeight()) / 2;
		setLocation(x, y);
		setResizable(true);
		LOG.trace("prefered size : {}:{}", getPreferredSize().getWidth(), getPreferredSize().getHeight());
		// Clamps the size to the screen, e.g. a preferred width of 2500 on a 1920 pixel screen
		// becomes 1920, while smaller preferred sizes are kept.
		final int w = (int) getPreferredSize().getWidth() >= screenSize.width ? screenSize.width
				: (int) getPreferredSize().getWidth();
		final int h = (int) getPreferredSize().getHeight() >= screenSize.height ? screenSize.height
				: (int) getPreferredSize().getHeight();
		LOG.trace("size : {}:{}", w, h);
		setMaximumSize(new Dimension(screenSize.width, screenSize.height));
		setSize(new Dimension(w, h));
		// APPLICATION_EXCLUDE keeps this frame usable while modal dialogs of the application are
		// open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setVisible(true);

	}

	/** Initialise the PDF MetaData Object (PDF Document). */
	private void initMetaData() {
		LOG.trace("");
		// Without metadata the maps keep their empty initial values and numberOfPages stays 0, so
		// every later page lookup is skipped by range checks.
		if (pdfMetaData == null) {
			LOG.trace("pdf metadata ist null.");
			return;
		}
		LOG.trace("pdf metadata vorhanden...");
		try {
			this.numberOfPages = this.pdfMetaData.getNumberOfPages();
			this.pdfPages = this.pdfMetaData.getPages();
			// Without pages the method returns early, so both signature field maps stay empty.
			if (pdfPages == null || pdfPages.isEmpty()) {
				LOG.error("pdfPages is null");
				return;
			}
			// Renders the page at index selectedPage, which is 0 when called from the constructor;
			// createPdfPanel reuses this image for index 0.
			this.pdfFirstPageImage = pdfPages.get(selectedPage).generatePage(ImageType.ARGB, PdfImagePanel.SCALE);
			// The last page is rendered in advance so the End button needs no rendering; with a
			// single page both images show that one page.
			this.pdfLastPageImage = pdfPages.get(numberOfPages - 1).generatePage(ImageType.ARGB, PdfImagePanel.SCALE);

			// scan over all pages to get all signature fields
			int i = 1;
			// Both maps are replaced rather than cleared, so a map reference taken before a rescan
			// keeps the earlier content.
			this.signableSignatureFieldMap = new HashMap<>();
			this.allSignatureFieldMap = new HashMap<>();

			// i is the one-based page number stored as map value; a field key already present is
			// overwritten with the later page number.
			for (Page page : pdfPages) {

				if (!pdfPages.isEmpty()) {
					LOG.trace("page {}", i);
					List<SignatureField> sfList = page.getSignatureFields();
					for (SignatureField signatureField : sfList) {
						allSignatureFieldMap.put(signatureField, i);
						// allSignatureFieldMap keeps every field for the name uniqueness check,
						// while only fields usable for signing go into the map shown in the table.
						if (signatureField.isUsableForSigning()) {
							signableSignatureFieldMap.put(signatureField, i);
						}
					}
				}
				i++;
			}
		} catch (IOException e) {
			LOG.error("", e);
		}
	}

	/** Initialise all GUI elements. */
	private void initGUI() {
		LOG.trace("");
		getContentPane().setLayout(new BorderLayout());
		// The glass pane is installed before the panels so drag previews are drawn above all other
		// components.
		glassPane = new PDFGlassPane();
		setGlassPane(glassPane);

		this.westPanel = createWestPanel();
		add(westPanel, BorderLayout.WEST);

		add(createEastPanel(), BorderLayout.EAST);

		// Built last because createContentPanel reads signConfig and the page list and creates the
		// navigation text field.
		add(createContentPanel(), BorderLayout.CENTER);

		invalidate();
		repaint();
		LOG.trace("done");

	}

	/**
	 * Creates the right panel.
	 * 
	 * @return master east panel
	 */
	private JPanel createEastPanel() {
		// Holds the titled field table in the centre and the icon button row below it.
		JPanel pageEastPanel = new JPanel(new BorderLayout());
		pageEastPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 10));

		// header
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(
				BorderFactory.createTitledBorder(Messages.getString("dialog.pdf.existing.signaturefields.header")));

		JPanel descPanel = new JPanel(new BorderLayout());
		descPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JLabel descriptionLabel = new JLabel(Messages.getString("dialog.pdf.existing.signaturefields.description"));
		descPanel.add(ComponentUtils.makeFocusable(descriptionLabel), BorderLayout.CENTER);

		topPanel.add(descPanel, BorderLayout.NORTH);
		topPanel.add(createSignatureFieldList(), BorderLayout.CENTER);

		pageEastPanel.add(topPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 18, 2));

		int column = 0;
		int row = 0;

		// Undo and Assume start disabled; placing, selecting or resizing a field enables them.
		undoButton.setAction(new UndoAction(this));
		undoButton.setEnabled(false);

		cancelButton.setAction(new CancelAction(this));

		assumeButton.setAction(new AssumeAction(this));
		assumeButton.setEnabled(false);

		// setAction copies the action's name into the button text, so the text is cleared
		// afterwards to leave icon-only buttons.
		undoButton.setText(null);
		cancelButton.setText(null);
		assumeButton.setText(null);

		Insets insets = new Insets(0, 0, 0, 0);

		IconButton helpButton = new IconButton();

		// The help button is added only when the system property signer.helppath is set and not
		// empty; its 150 pixel right inset keeps it apart from the other buttons.
		String signerHelpPath = System.getProperty("signer.helppath");
		if (signerHelpPath != null && !signerHelpPath.isEmpty()) {

			ContextSensitiveHelpAction helpAction = new ContextSensitiveHelpAction(this, "dialog.pdf.button");
			helpAction.setHelpId(Messages.getString("dialog.pdf.button.action.contextsinsitivehelp.id"));
			helpButton.setAction(helpAction);
			helpButton.setText(null);
			
			buttonPanel.add(helpButton, new GridBagConstraints(column, row, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 150), 0, 0));
		}
		
		// The column is advanced even without a help button, so undo, assume and cancel always sit
		// in columns 1 to 3.
		column++;
		
		buttonPanel.add(undoButton, new GridBagConstraints(column, row, 1, 1, 1.0D, 0.0D, GridBagConstraints.EAST,
				GridBagConstraints.NONE, insets, 0, 0));

		column++;
		
		buttonPanel.add(assumeButton, new GridBagConstraints(column, row, 1, 1, 1.0D, 0.0D, GridBagConstraints.EAST,
				GridBagConstraints.NONE, insets, 0, 0));

		column++;
		
		buttonPanel.add(cancelButton, new GridBagConstraints(column, row, 1, 1, 1.0D, 0.0D, GridBagConstraints.EAST,
				GridBagConstraints.NONE, insets, 0, 0));

		pageEastPanel.add(buttonPanel, BorderLayout.SOUTH);

		return pageEastPanel;
	}

	/**
	 * Copies sourceFile over destFile and then deletes sourceFile; a missing source or a
	 * destination that cannot be created is only logged and the method returns without throwing.
	 */
	protected void copyFile(File sourceFile, File destFile) throws IOException {
		LOG.trace("");
		if (!sourceFile.exists()) {
			LOG.error("source file is null");
			return;
		}

		// An existing destination is reused; FileOutputStream truncates it before the copy, so its
		// old content is replaced.
		if (!destFile.exists() && !destFile.createNewFile()) {
			LOG.error("could not create folder: {}", destFile);
			return;
		}

		try (FileChannel source = new FileInputStream(sourceFile).getChannel();) {
			LOG.trace("");
			try (FileChannel destination = new FileOutputStream(destFile).getChannel();) {
				LOG.trace("");
				// Transfers the whole source, from position 0 up to its size, into the destination
				// channel.
				destination.transferFrom(source, 0, source.size());
				try {
					LOG.trace("");
					// Deletion runs while both channels are still open; if it throws IOException,
					// the catch below schedules the file for deletion when the VM exits.
					Files.delete(sourceFile.toPath());
				} catch (IOException ex) {
					// ...delete it on exit of VM
					sourceFile.deleteOnExit();
				}
			}
		}

	}

	/** Creates the signatureFields List. */
	@SuppressWarnings("serial")
	private JScrollPane createSignatureFieldList() {
		LOG.trace("");

		// The table and the actions share one model, so every rebuild of the model also changes
		// what the table shows.
		this.signatureFieldTable = new JTable(signatureFieldListModel);

		// The Delete key removes the selected field only when it is one of the new temp fields;
		// fields that already exist on the page are left in place.
		this.signatureFieldTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {

				if (e == null) {
					return;
				}

				if (e.getKeyCode() != KeyEvent.VK_DELETE) {
					return;
				}

				LOG.trace("");

				if (pdfImagePanel == null) {
					return;
				}

				if (pdfImagePanel.getSelectedSignatureField() == null) {
					return;
				}

				// A selected field from the page's existing fields ends the handler without any
				// change.
				if (pdfImagePanel.getPageSignatureFields().contains(pdfImagePanel.getSelectedSignatureField())) {
					return;
				}

				LOG.trace("");

				pdfImagePanel.getTempSignatureFields().remove(pdfImagePanel.getSelectedSignatureField());
				// The table is rebuilt from scratch instead of removing one row, keeping the row
				// order as signable fields first and the remaining temp fields after them.
				signatureFieldListModel.setRowCount(0);

				for (Iterator<Map.Entry<SignatureField, Integer>> iterator = signableSignatureFieldMap.entrySet()
						.iterator(); iterator.hasNext();) {
					Map.Entry<SignatureField, Integer> next = iterator.next();
					signatureFieldListModel.addRow(new Object[] { Boolean.FALSE, next.getKey().getFieldName(),
							next.getValue() });
				}

				List<VisibleSignatureField> tempSignatureFields = pdfImagePanel.getTempSignatureFields();
				for (VisibleSignatureField visibleSignatureField : tempSignatureFields) {
					SignatureField sf = visibleSignatureField.getSignatureField();
					signatureFieldListModel
							.addRow(new Object[] { Boolean.FALSE, sf.getFieldName(), sf.getPageNo() });
				}

				// After a removal nothing is selected, so Assume is disabled until the user picks
				// another field.
				pdfImagePanel.setSelectedSignatureField(null);
				assumeButton.setEnabled(false);

				// Undo stays enabled while any temp field remains, on this page or another one.
				if (tempSignatureFields.isEmpty()) {
					undoButton.setEnabled(false);
				}

				invalidate();
				repaint();

			}
		});

		signatureFieldTable.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		signatureFieldTable.getTableHeader().setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// Rows are four pixels taller than the configured header font size.
		signatureFieldTable.setRowHeight(Document.getInstance().getFontSize().getHeaderSize() + 4);

		// Centres the name and page columns; the check mark column keeps the renderer chosen for
		// its column class.
		DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
		rightRenderer.setHorizontalAlignment(SwingConstants.CENTER);

		signatureFieldTable.getColumnModel().getColumn(1).setCellRenderer(rightRenderer);
		signatureFieldTable.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);
		// Preferred widths 5, 100 and 10 act as proportions when the table shares out the viewport
		// width.
		signatureFieldTable.getColumnModel().getColumn(0).setPreferredWidth(5);
		signatureFieldTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		signatureFieldTable.getColumnModel().getColumn(2).setPreferredWidth(10);

		signatureFieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Any selection change, including the programmatic changeSelection in setFocusForSigField,
		// runs changeSelectedSignatureField, which can switch the shown page.
		signatureFieldTable.getSelectionModel().addListSelectionListener(e -> changeSelectedSignatureField());

		// Rows follow HashMap iteration order, so they are not sorted by page or name.
		for (Iterator<Map.Entry<SignatureField, Integer>> iterator = signableSignatureFieldMap.entrySet()
				.iterator(); iterator.hasNext();) {

			Map.Entry<SignatureField, Integer> next = iterator.next();
			signatureFieldListModel
					.addRow(new Object[] { Boolean.FALSE, next.getKey().getFieldName(), next.getValue() });

		}

		JScrollPane signatureFieldScrollPane = new JScrollPane();
		signatureFieldScrollPane.setViewportView(signatureFieldTable);
		signatureFieldScrollPane.setPreferredSize(new Dimension(300, 260));
		signatureFieldScrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		return signatureFieldScrollPane;
	}

	/** Creates the westPanel with all elements like shapes and details. */
	private JPanel createWestPanel() {
		JPanel pageWestPanel = new JPanel(new BorderLayout());

		pageWestPanel.setBorder(BorderFactory.createEmptyBorder(2, 10, 12, 0));
		
		// Three grid rows hold the description, the single-field shape and the grid shape.
		JPanel shapes = new JPanel(new GridLayout(3, 1));
		shapes.setBorder(BorderFactory.createTitledBorder(Messages.getString("dialog.pdf.shapes.header")));
		
		JPanel descPanel = new JPanel(new BorderLayout());
		descPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		
		JLabel description = new JLabel(Messages.getString("dialog.pdf.shapes.description"));
		ComponentUtils.makeFocusable(description);
		descPanel.add(description, BorderLayout.NORTH);

		shapes.add(descPanel);

		// Icon for the single shape: a 60 by 120 transparent image with one 56 pixel outline
		// starting at y 31.
		BufferedImage squareImage = new BufferedImage(60, 120, BufferedImage.TYPE_INT_ARGB);
		Graphics2D squareG2d = squareImage.createGraphics();
		squareG2d.setColor(new Color(128, 128, 128));
		squareG2d.drawRect(0, 31, 56, 56);

		// display image
		JLabel squareLabel = new JLabel(new ImageIcon(squareImage));
		squareLabel.setName(ONE_SQUARE);
		squareLabel.getAccessibleContext().setAccessibleName("Ein Signaturfeld.");
		// Each label gets the ComponentUtils adapter plus this frame as mouse and motion listener;
		// the frame's handlers create the preview and the fields.
		squareLabel.addMouseListener(ComponentUtils.createMouseAdapterFor(squareLabel));
		squareLabel.setToolTipText(MultiLineTooltips.wrapToolTip("Gr\u00f6\u00dfe in Details einstellen."));
		squareLabel.addMouseListener(this);
		squareLabel.addMouseMotionListener(this);
		shapes.add(squareLabel);

		// Icon for the grid shape: four 28 pixel squares with 3 pixel gaps (x 0 and 31, y 31 and
		// 62); the first is solid and the other three use a dash of 1 pixel on, 3 pixels off.
		BufferedImage multiSquareImage = new BufferedImage(60, 120, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = multiSquareImage.createGraphics();
		g2d.setColor(new Color(128, 128, 128));

		g2d.drawRect(0, 31, 28, 28);

		Stroke old = g2d.getStroke();
		Stroke s = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[] { 1, 3 }, 0);
		g2d.setStroke(s);

		g2d.drawRect(31, 31, 28, 28);

		g2d.drawRect(0, 62, 28, 28);

		g2d.drawRect(31, 62, 28, 28);

		// The saved stroke is restored after the three dashed squares.
		g2d.setStroke(old);
		JLabel multiSquareLabel = new JLabel(new ImageIcon(multiSquareImage));
		multiSquareLabel.setName("multiSquare");
		multiSquareLabel.getAccessibleContext().setAccessibleName("Multi Signaturfeld.");
		multiSquareLabel.addMouseListener(ComponentUtils.createMouseAdapterFor(multiSquareLabel));
		multiSquareLabel.setToolTipText(
				MultiLineTooltips.wrapToolTip("Gr\u00f6\u00dfe und Anzahl der Felder in Details einstellen."));
		multiSquareLabel.addMouseListener(this);
		multiSquareLabel.addMouseMotionListener(this);
		shapes.add(multiSquareLabel);

		pageWestPanel.add(shapes, BorderLayout.NORTH);

		// details
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("dialog.pdf.details.header")));
		topPanel.add(createDetailPanel(), BorderLayout.NORTH);

		pageWestPanel.add(topPanel, BorderLayout.CENTER);

		return pageWestPanel;
	}

	/** Creates the details with all details elements. */
	private JPanel createDetailPanel() {

		// Six rows of two columns: name, width, height, count header, columns and rows.
		JPanel detailPanel = new JPanel(new GridLayout(6, 2, 0, 5));
		detailPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// signature field name
		sigField = new JTextField(8);
		sigField.addFocusListener(ComponentUtils.createFocusListenerFor(sigField));
		// The text is only a prefix; every new field name gets a counter appended by getFieldName.
		sigField.setText(Messages.getString("dialog.pdf.details.name.default"));
		JLabel labelFor = new JLabel(Messages.getString("dialog.pdf.details.name"));
		labelFor.setLabelFor(sigField);
		detailPanel.add(labelFor);
		detailPanel.add(sigField);

		// Default size in millimetres when no configuration is known.
		int width = 120;
		int height = 30;
		
		if (signConfig != null) {
			// The settings are in cm, the spinners in mm; 12.7 becomes 127. The result must lie in
			// 1..1000, or the SpinnerNumberModel constructor throws IllegalArgumentException.
			width = (int) Math.round(signConfig.getPdfSignatureExtentionVisualWidth() * 10);
			height = (int) Math.round(signConfig.getPdfSignatureExtentionVisualHeight() * 10);
		}

		// width of signature field
		JSpinner fieldWidth = new JSpinner(new SpinnerNumberModel(width, 1, 1000, 1));
		ComponentUtils.addFocusListenerFor(fieldWidth);
		JSpinner.NumberEditor compWidth = (JSpinner.NumberEditor) fieldWidth.getEditor();
		labelFor = new JLabel(Messages.getString("dialog.pdf.details.width"));
		labelFor.setLabelFor(compWidth);
		// The editor shows one decimal place, so a value of 120 appears as 120 followed by a
		// decimal separator and 0.
		compWidth.getFormat().setMinimumFractionDigits(1);
		compWidth.getFormat().setMaximumFractionDigits(1);
		
		JFormattedTextField jTextFieldWidth = compWidth.getTextField();
		
		DefaultFormatter formatterWidth = (DefaultFormatter) jTextFieldWidth.getFormatter();
		// Each valid keystroke commits to the model, so the change listener below fires while
		// typing, not only on Enter or focus loss.
		formatterWidth.setCommitsOnValidEdit(true);

		// Recomputes the pixel width on every change and applies it to the selected field, which
		// changeSelectedSignatureFieldSize only resizes when it is a temp field.
		fieldWidth.addChangeListener(e -> {
			sigFieldWidth = Math.round(PdfImagePanel.scaled(((Number) fieldWidth.getValue()).floatValue()) * CORRECTION);
			if (selectedSignatureField != null) {
				changeSelectedSignatureFieldSize(ResizeField.WIDTH);
			}
		});
		detailPanel.add(labelFor);
		detailPanel.add(fieldWidth);

		// height of signature field
		JSpinner fieldHeight = new JSpinner(new SpinnerNumberModel(height, 1, 1000, 1));
		ComponentUtils.addFocusListenerFor(fieldHeight);
		JSpinner.NumberEditor compHeight = (JSpinner.NumberEditor) fieldHeight.getEditor();
		labelFor = new JLabel(Messages.getString("dialog.pdf.details.height"));
		labelFor.setLabelFor(compHeight);
		compHeight.getFormat().setMinimumFractionDigits(1);
		compHeight.getFormat().setMaximumFractionDigits(1);

		JFormattedTextField jTextFieldHeight = compHeight.getTextField();

		DefaultFormatter formatterHeight = (DefaultFormatter) jTextFieldHeight.getFormatter();
		formatterHeight.setCommitsOnValidEdit(true);
		
		fieldHeight.addChangeListener(e -> {
			sigFieldHeight = Math.round(PdfImagePanel.scaled(((Number) fieldHeight.getValue()).floatValue()) * CORRECTION);
			if (selectedSignatureField != null) {
				changeSelectedSignatureFieldSize(ResizeField.HEIGHT);
			}
		});
		detailPanel.add(labelFor);
		detailPanel.add(fieldHeight);

		// Initial pixel sizes; the change listeners fire only on later changes, but createPreview
		// and mouseReleased need these values from the first drag.
		sigFieldWidth = Math.round(PdfImagePanel.scaled(((Number) fieldWidth.getValue()).floatValue()) * CORRECTION);
		sigFieldHeight = Math.round(PdfImagePanel.scaled(((Number) fieldHeight.getValue()).floatValue()) * CORRECTION);

		// count of fields
		JLabel header = new JLabel(Messages.getString("dialog.pdf.details.count.header"));
		detailPanel.add(ComponentUtils.makeFocusable(header));
		// Empty label fills the second cell of the header row so the grid stays two columns wide.
		detailPanel.add(new JLabel(""));

		// number of columns
		columnCount = new JSpinner(new SpinnerNumberModel(2, 1, 99, 1));
		// Columns and rows default to 2 and accept 1 to 99; they only affect drops from the grid
		// shape.
		ComponentUtils.addFocusListenerFor(columnCount);
		labelFor = new JLabel(Messages.getString("dialog.pdf.details.count.columns"));
		labelFor.setLabelFor(columnCount.getEditor());
		detailPanel.add(labelFor);
		detailPanel.add(columnCount);

		// number of rows
		rowCount = new JSpinner(new SpinnerNumberModel(2, 1, 99, 1));
		ComponentUtils.addFocusListenerFor(rowCount);
		labelFor = new JLabel(Messages.getString("dialog.pdf.details.count.rows"));
		labelFor.setLabelFor(rowCount.getEditor());
		detailPanel.add(labelFor);
		detailPanel.add(rowCount);
		return detailPanel;
	}
	
	/**
	 * Chooses which of sigFieldWidth and sigFieldHeight changeSelectedSignatureFieldSize copies
	 * into the selected field; the width and height spinners pass WIDTH and HEIGHT.
	 */
	enum ResizeField {
		BOTH, WIDTH, HEIGHT
	}

	/**
	 * Ändert die Größe des ausgewählten Feldes
	 * gemäß der Spinner in den Details.
	 */ 
	protected void changeSelectedSignatureFieldSize(ResizeField resizeField) {

		// Only a new temp field can be resized; a selected field from the document returns here
		// without change.
		if (selectedSignatureField == null) {
			return;
		}

		if (!pdfImagePanel.getTempSignatureFields().contains(selectedSignatureField)) {
			return;
		}

		LOG.trace("");
		// Finds the selected field by equals in the temp list; the break after a successful resize
		// stops the search at the first match.
		for (VisibleSignatureField tmpVisibleSignatureField : pdfImagePanel.getTempSignatureFields()) {
			LOG.trace("");
			if (tmpVisibleSignatureField.equals(selectedSignatureField)) {
				LOG.trace("");
				int oldWidth = tmpVisibleSignatureField.getWidth();
				int oldHeight = tmpVisibleSignatureField.getHeight();
				
				switch (resizeField) {
					case WIDTH: 
						tmpVisibleSignatureField.setWidth(sigFieldWidth);
						// Both the visible field and its SignatureField get the new size, since
						// Assume copies the size from the SignatureField.
						tmpVisibleSignatureField.getSignatureField().setWidth(sigFieldWidth);
						break;
						
					case HEIGHT:
						tmpVisibleSignatureField.setHeight(sigFieldHeight);
						tmpVisibleSignatureField.getSignatureField().setHeight(sigFieldHeight);
						break;
						
					case BOTH:
						tmpVisibleSignatureField.setWidth(sigFieldWidth);
						tmpVisibleSignatureField.getSignatureField().setWidth(sigFieldWidth);
						tmpVisibleSignatureField.setHeight(sigFieldHeight);
						tmpVisibleSignatureField.getSignatureField().setHeight(sigFieldHeight);
						break;
						
					default:
						break;
				}
				
				// The new size is applied before the crop-box check. When the check fails, the field
				// gets its old size back, a message is shown and the selection update and repaint
				// below are skipped.
				if (!pdfImagePanel.isOnCropBox(tmpVisibleSignatureField.getX(), tmpVisibleSignatureField.getY(),
						tmpVisibleSignatureField.getWidth(), tmpVisibleSignatureField.getHeight())) {
					tmpVisibleSignatureField.setWidth(oldWidth);
					tmpVisibleSignatureField.setHeight(oldHeight);

					Document.getInstance().displayRedundantMessages(this, "pdf.error.notoncropbox", 1);
					continue;
				}

				// The resized field is selected again so the panel draws its selection frame at
				// the new size.
				selectedSignatureField = tmpVisibleSignatureField;
				pdfImagePanel.setSelectedSignatureField(selectedSignatureField);
				pdfImagePanel.invalidate();
				pdfImagePanel.repaint();

				invalidate();
				repaint();
				break;
			}
		}
	}

	/**
	 * Creates the content panel with pdf panel.
	 */
	private JPanel createContentPanel() {
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// pdfPanel is the fixed container; createPdfPanel swaps the PdfImagePanel inside it on
		// every page change.
		pdfPanel = new JPanel(new BorderLayout());

		// createNavigationPanel later replaces this text field with the one placed in the frame,
		// built from the selectedPageGUI chosen below.
		numberOfPagesTextField = new JTextField(selectedPageGUI + pageStringSplitter + numberOfPages);
		numberOfPagesTextField.addFocusListener(ComponentUtils.createFocusListenerFor(numberOfPagesTextField));

		// A configured page of -1 opens the last page; any other value, or no settings, opens the
		// first page.
		if (signConfig == null || signConfig.getPdfSignatureExtentionPage() != -1) {
			this.selectedPage = 0;
			this.selectedPageGUI = 1;
			createPdfPanel(this.selectedPage);
			numberOfPagesTextField.setText(selectedPageGUI + pageStringSplitter + numberOfPages);
		} else {
			// With zero pages this sets selectedPage to -1, which createPdfPanel ignores through
			// its range check.
			this.selectedPage = numberOfPages - 1;
			this.selectedPageGUI = numberOfPages;
			createPdfPanel(this.selectedPage);
			numberOfPagesTextField.setText(selectedPageGUI + pageStringSplitter + numberOfPages);
		}

		JPanel contentPDF = new JPanel(new BorderLayout());
		contentPDF.add(pdfPanel, BorderLayout.CENTER);
		// Created after the page choice so its new text field already shows the chosen page
		// number.
		contentPDF.add(createNavigationPanel(), BorderLayout.SOUTH);

		contentPanel.add(contentPDF, BorderLayout.CENTER);

		return contentPanel;

	}

	/**
	 * Creates a new pdf panel with the given page.
	 * 
	 * @param tempPage
	 *            is the zero-based page to show
	 */
	private void createPdfPanel(int tempPage) {
		LOG.trace("");

		// Out-of-range indexes are ignored, e.g. index 0 when the document has no pages, leaving
		// the current panel in place.
		if ((tempPage > numberOfPages - 1) || (tempPage < 0)) {
			return;
		}

		Page page = pdfPages.get(tempPage);

		LOG.trace("page.getCropBox() : {}", page.getCropBox());

		try {

			// The temp fields of the previous panel are handed to the new panel, so fields placed
			// on other pages survive page changes.
			List<VisibleSignatureField> oldTempSignatureFields = new ArrayList<>();

			if (pdfImagePanel != null) {
				oldTempSignatureFields = pdfImagePanel.getTempSignatureFields();
			}
			// The first and last pages reuse the pre-rendered images; every other page is rendered
			// again on each visit.
			if (tempPage == 0) {
				pdfImagePanel = new PdfImagePanel(this, pdfFirstPageImage, page);
			} else if (tempPage == numberOfPages - 1) {
				pdfImagePanel = new PdfImagePanel(this, pdfLastPageImage, page);
			} else {
				pdfImagePanel = new PdfImagePanel(this, page.generatePage(ImageType.ARGB, PdfImagePanel.SCALE), page);
			}

			pdfImagePanel.setTempSignatureFields(oldTempSignatureFields);

			invalidate();
			repaint();

			pdfImagePanel.invalidate();
			pdfImagePanel.repaint();
			// The shown page is replaced only once the new one is rendered; after an error the
			// old page stays shown and current.
			pdfPanel.removeAll();
			pdfPanel.add(pdfImagePanel, BorderLayout.CENTER);

		} catch (Exception e) {
			LOG.error("", e);
		}
		// pack() runs even after a rendering error, fitting the frame to the preferred size of the
		// panel now shown.
		pack();
	}

	/**
	 * Set the current focus.
	 * 
	 * @param e
	 *            is the mouse event with modifiers
	 */
	void setFocusForSigField(MouseEvent e, PdfImagePanel pdfImagePanel) {// NOPMD
		// Hit-tests the click against the page's existing fields first and the temp fields second;
		// a temp field hit replaces an earlier hit, so it wins where both overlap. Only fields
		// usable for signing can be hit.
		LOG.trace("");
		VisibleSignatureField newSelectedSignatureField = null;

		for (VisibleSignatureField visibleSignatureField : pdfImagePanel.getPageSignatureFields()) {

			if (!visibleSignatureField.getSignatureField().isUsableForSigning()) {
				continue;
			}
			if (visibleSignatureField.isSignatureFieldPosition(e.getX(), e.getY())) {
				newSelectedSignatureField = visibleSignatureField;
				break;
			}

		}

		for (VisibleSignatureField visibleSignatureField : pdfImagePanel.getTempSignatureFields()) {
			if (!visibleSignatureField.getSignatureField().isUsableForSigning()) {
				continue;
			}

			if (visibleSignatureField.isSignatureFieldPosition(e.getX(), e.getY())) {
				newSelectedSignatureField = visibleSignatureField;
				break;
			}
		}

		// A hit on a field without a rectangle counts as a miss and clears the selection.
		if (newSelectedSignatureField != null && newSelectedSignatureField.getRect() != null) {
			selectedSignatureField = newSelectedSignatureField;
			assumeButton.setEnabled(true);
			// All check marks are cleared first, then the first row whose name matches is checked
			// and selected; that selection also runs changeSelectedSignatureField.
			for (int i = 0; i < signatureFieldTable.getRowCount(); i++) {
				signatureFieldTable.setValueAt(Boolean.FALSE, i, 0);
			}
			for (int i = 0; i < signatureFieldTable.getRowCount(); i++) {
				// Column 1 always holds field names as strings, which is why the cast holds.
				String fieldName = (String) signatureFieldTable.getValueAt(i, 1);
				if (fieldName.equals(selectedSignatureField.getSignatureField().getFieldName())) {
					signatureFieldTable.setValueAt(Boolean.TRUE, i, 0);
					signatureFieldTable.changeSelection(i, 0, false, false);
					signatureFieldTable.requestFocus();
					assumeButton.setEnabled(true);
					break;
				}
			}
			pdfImagePanel.setSelectedSignatureField(selectedSignatureField);

		} else {
			// A click outside every field clears the check marks and the selection and disables
			// Assume.
			for (int i = 0; i < signatureFieldTable.getRowCount(); i++) {
				signatureFieldTable.setValueAt(Boolean.FALSE, i, 0);
			}
			selectedSignatureField = null;
			assumeButton.setEnabled(false);
			pdfImagePanel.setSelectedSignatureField(null);
		}

		pdfImagePanel.invalidate();
		pdfImagePanel.repaint();
		invalidate();
		repaint();
	}

	/**
	 * Set the current focus.
	 * 
	 * @param newSelectedSignatureField
	 *            is the selected signature field
	 */
	void setFocusForSigField(VisibleSignatureField newSelectedSignatureField, PdfImagePanel pdfImagePanel) {// NOPMD
		// Same selection update as the mouse overload, but for a known field and without
		// hit-testing or a final repaint; mouseReleased calls it right after creating each new
		// field.
		LOG.trace("");

		if (newSelectedSignatureField != null && newSelectedSignatureField.getRect() != null) {
			selectedSignatureField = newSelectedSignatureField;
			assumeButton.setEnabled(true);
			for (int i = 0; i < signatureFieldTable.getRowCount(); i++) {
				signatureFieldTable.setValueAt(Boolean.FALSE, i, 0);
			}
			for (int i = 0; i < signatureFieldTable.getRowCount(); i++) {
				String fieldName = (String) signatureFieldTable.getValueAt(i, 1);
				if (fieldName.equals(selectedSignatureField.getSignatureField().getFieldName())) {
					signatureFieldTable.setValueAt(Boolean.TRUE, i, 0);
					signatureFieldTable.changeSelection(i, 0, false, false);
					signatureFieldTable.requestFocus();
					assumeButton.setEnabled(true);
					break;
				}
			}
			pdfImagePanel.setSelectedSignatureField(selectedSignatureField);
		} else {
			for (int i = 0; i < signatureFieldTable.getRowCount(); i++) {
				{
					signatureFieldTable.setValueAt(Boolean.FALSE, i, 0);
				}
			}
			selectedSignatureField = null;
			assumeButton.setEnabled(false);
			pdfImagePanel.setSelectedSignatureField(null);
		}
	}

	/** Creates the panel for the navigation with all buttons. */
	private JPanel createNavigationPanel() {
		LOG.trace("");
		// Buttons and the page field are centred with 30 pixel horizontal gaps.
		JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 30, 5));

		// first page button
		IconButton firstPageButton = new IconButton();
		firstPageButton.setAction(new BeginningAction(this));

		// page back button
		IconButton pageBackButton = new IconButton();
		pageBackButton.setAction(new LeftAction(this));

		// last page button
		IconButton lastPageButton = new IconButton();
		lastPageButton.setAction(new EndAction(this));

		// page forward button
		IconButton pageForwardButton = new IconButton();
		pageForwardButton.setAction(new RightAction(this));

		// Replaces the text field created in createContentPanel; all later setText calls reach
		// this instance.
		numberOfPagesTextField = new JTextField(selectedPageGUI + pageStringSplitter + numberOfPages);
		numberOfPagesTextField.setHorizontalAlignment(SwingConstants.CENTER);
		numberOfPagesTextField.setMargin(new Insets(3, 3, 3, 3));
		numberOfPagesTextField.setPreferredSize(new Dimension(120, 30));
		numberOfPagesTextField.setBorder(SignerTheme.TEXTFIELD_FOCUSLESS);
		// Gaining focus empties the field so a bare page number can be typed; losing focus
		// restores the page and count text.
		numberOfPagesTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				numberOfPagesTextField.setBorder(SignerTheme.TEXTFIELD_FOCUSED);
				numberOfPagesTextField.setText("");
			}

			@Override
			public void focusLost(FocusEvent e) {
				numberOfPagesTextField.setBorder(SignerTheme.TEXTFIELD_FOCUSLESS);
				numberOfPagesTextField.setText(selectedPageGUI + pageStringSplitter + numberOfPages);
			}
		});
		numberOfPagesTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				handledKeyPressedEvent(e);
			}
		});

		navPanel.add(firstPageButton);
		navPanel.add(pageBackButton);
		navPanel.add(numberOfPagesTextField);
		navPanel.add(pageForwardButton);
		navPanel.add(lastPageButton);

		return navPanel;
	}

	private class BeginningAction extends AbstractSignerAction {

		private static final long serialVersionUID = 1L;

		protected BeginningAction(Component parent) {
			super("dialog.pdf.button.navigate.beginning", parent);
			LOG.trace("");
			setKeyAndIcon(true);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// The page switch is queued on the event thread and runs after the current event has
			// been handled.
			SwingUtilities.invokeLater(() -> {
				LOG.trace("");
				selectedPage = 0;
				selectedPageGUI = 1;
				createPdfPanel(selectedPage);
				numberOfPagesTextField.setText(selectedPageGUI + pageStringSplitter + numberOfPages);
			});
		}

	}

	private class LeftAction extends AbstractSignerAction {

		private static final long serialVersionUID = 1L;

		protected LeftAction(Component parent) {
			super("dialog.pdf.button.navigate.left", parent);
			LOG.trace("");
			setKeyAndIcon(true);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			SwingUtilities.invokeLater(() -> {
				LOG.trace("");
				// At the first page the action does nothing, so selectedPage never goes below 0.
				if (selectedPage > 0) {
					selectedPage--;
					selectedPageGUI--;
					createPdfPanel(selectedPage);
					numberOfPagesTextField.setText(selectedPageGUI + pageStringSplitter + numberOfPages);
				}
			});

		}

	}

	private class RightAction extends AbstractSignerAction {

		private static final long serialVersionUID = 1L;

		protected RightAction(Component parent) {
			super("dialog.pdf.button.navigate.right", parent);
			LOG.trace("");
			setKeyAndIcon(true);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			SwingUtilities.invokeLater(() -> {
				LOG.trace("");
				// At the last page the action does nothing, so selectedPage stays below
				// numberOfPages.
				if (selectedPage < numberOfPages - 1) {
					selectedPage++;
					selectedPageGUI++;
					createPdfPanel(selectedPage);
					numberOfPagesTextField.setText(selectedPageGUI + pageStringSplitter + numberOfPages);
				}
			});
		}

	}

	private class EndAction extends AbstractSignerAction {

		private static final long serialVersionUID = 1L;

		protected EndAction(Component parent) {
			super("dialog.pdf.button.navigate.end", parent);
			LOG.trace("");
			setKeyAndIcon(true);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			SwingUtilities.invokeLater(() -> {
				LOG.trace("");
				// With zero pages this sets selectedPage to -1, which createPdfPanel ignores.
				selectedPage = numberOfPages - 1;
				selectedPageGUI = numberOfPages;
				createPdfPanel(selectedPage);
				numberOfPagesTextField.setText(selectedPageGUI + pageStringSplitter + numberOfPages);
			});
		}

	}

	/**
	 * Writes all temp fields into the document, saves it over the selected file and hands the
	 * selected field to the process configuration before hiding the frame.
	 */
	private class AssumeAction extends AbstractSignerAction {

		private static final long serialVersionUID = 1L;

		protected AssumeAction(Component parent) {
			super("dialog.pdf.button.assume", parent);
			LOG.trace("");
			setKeyAndIcon(true);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			LOG.trace("");

			OutputStream fileOutputStream = null;

			try {
				if (pdfMetaData != null) {
					// The temp list spans every page, so each new field is copied into a fresh
					// SignatureField with its own page number, name and signing flag.
					for (VisibleSignatureField sf : pdfImagePanel.getTempSignatureFields()) {
						float x = sf.getSignatureField().getX();
						float y = sf.getSignatureField().getY();
						float height = sf.getSignatureField().getHeight();
						float width = sf.getSignatureField().getWidth();
						SignatureField saveField = new SignatureField(x, y, width, height);
						saveField.setPageNo(sf.getSignatureField().getPageNo());
						saveField.setFieldName(sf.getSignatureField().getFieldName());
						saveField.setUsableForSigning(sf.getSignatureField().isUsableForSigning());
						pdfMetaData.addSignatureField(saveField);
					}

					// The file is rewritten only when at least one new field exists; choosing a
					// field that is already in the document leaves the file untouched.
					if (!pdfImagePanel.getTempSignatureFields().isEmpty()) {

						File tempPdfFile = File.createTempFile("SignerAvancedPdf", ".pdf", Step.getTempFolder());

						fileOutputStream = new FileOutputStream(tempPdfFile);

						pdfMetaData.saveFile(fileOutputStream);
						// Closed before copying so all bytes reach the temporary file; the later
						// closeStream in finally handles the paths where an exception skips this
						// line.
						fileOutputStream.close();
						// copyFile overwrites the selected file and then deletes the temporary
						// file.
						copyFile(tempPdfFile, selectedPdfFile);
					}
				}
			} catch (Exception ex) {
				LOG.error("show error : pdf.error.could_not_store");
				ErrorDialog.showDialog(AdvancedPDFDialog.this, "pdf.error.could_not_store", ex.toString());
			} finally {
				Utils.closeStream(fileOutputStream);
			}

			// A selected field is required to finish; without one an error message is shown and
			// the dialog is reset through reinit.
			if (selectedSignatureField != null) {
				if (process != null) {
					SignConfig config = (SignConfig) process.getConfig();
					// Hier wird das gewählte Signaturfeld übernommen
					config.setSelectedSignatureField(selectedSignatureField.getSignatureField());
				}
				Utils.closeStream(pdfMetaData);
				AdvancedPDFDialog.this.setVisible(false);
			} else {
				RedundantErrorDialog.showDialog(AdvancedPDFDialog.this, Messages.getString("dialog.pdf.signaturefields.selected"),
						Messages.getString("dialog.error.title"));
				reinit();
			}
		}

		/**
		 * Rescans the document, rebuilds the table from the signable fields, drops every temp
		 * field and disables Undo and Assume.
		 */
		private void reinit() {
			LOG.trace("");
			initMetaData();
			signatureFieldListModel.setRowCount(0);
			for (Iterator<Map.Entry<SignatureField, Integer>> iterator = signableSignatureFieldMap.entrySet()
					.iterator(); iterator.hasNext();) {
				Map.Entry<SignatureField, Integer> next = iterator.next();
				signatureFieldListModel
						.addRow(new Object[] { Boolean.FALSE, next.getKey().getFieldName(), next.getValue() });
			}
			pdfImagePanel.setTempSignatureFields(new ArrayList<>());
			pdfImagePanel.setSelectedSignatureField(null);
			pdfImagePanel.invalidate();
			pdfImagePanel.repaint();
			undoButton.setEnabled(false);
			assumeButton.setEnabled(false);

			invalidate();
			repaint();

		}
	}

	private class CancelAction extends AbstractSignerAction {

		private static final long serialVersionUID = 1L;

		protected CancelAction(Component parent) {
			super("dialog.pdf.button.cancel", parent);
			LOG.trace("");
			setKeyAndIcon(true);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			LOG.trace("");

			// Releases the document and hides the frame; neither the file nor the configuration is
			// changed.
			Utils.closeStream(pdfMetaData);
			AdvancedPDFDialog.this.setVisible(false);

		}

	}

	private class UndoAction extends AbstractSignerAction {

		private static final long serialVersionUID = 1L;

		protected UndoAction(Component parent) {
			super("dialog.pdf.button.undo", parent);
			LOG.trace("");
			setKeyAndIcon(true);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			SwingUtilities.invokeLater(() -> {
				LOG.trace("");
				// Undo drops all temp fields on every page at once, not only the last one, and
				// rebuilds the table from the document's signable fields.
				signatureFieldListModel.setRowCount(0);
				for (Iterator<Map.Entry<SignatureField, Integer>> iterator = signableSignatureFieldMap.entrySet()
						.iterator(); iterator.hasNext();) {
					Map.Entry<SignatureField, Integer> next = iterator.next();
					signatureFieldListModel
							.addRow(new Object[] { Boolean.FALSE, next.getKey().getFieldName(), next.getValue() });
				}
				pdfImagePanel.setTempSignatureFields(new ArrayList<>());
				pdfImagePanel.setSelectedSignatureField(null);
				pdfImagePanel.invalidate();
				pdfImagePanel.repaint();
				undoButton.setEnabled(false);
				assumeButton.setEnabled(false);

				invalidate();
				repaint();
			});
		}

	}

	// listener for the enter key
	private void handledKeyPressedEvent(KeyEvent e) {
		// Deferred to the event thread; only Enter is handled. The text is parsed as a whole, so
		// with 10 pages "3" jumps to page 3 on the first pass. "42" is out of range, is rewritten
		// as 42 with the splitter and count, and the next passes fail to parse and reset the text
		// to the current page. An empty text skips the loop.
		SwingUtilities.invokeLater(() -> {

			if (e == null) {
				return;
			}

			if (e.getKeyCode() != KeyEvent.VK_ENTER) {
				return;
			}

			LOG.trace("ENTER");
			for (int i = 0; i < numberOfPagesTextField.getText().length(); i++) {
				String text = numberOfPagesTextField.getText();

				try {
					int parseInputPage = Integer.parseInt(text);
					// The first character must be a digit, so a number like +3 that parseInt
					// accepts does not move to a page.
					if (Character.isDigit(text.charAt(i)) && parseInputPage >= 1 && parseInputPage <= numberOfPages) {
						selectedPageGUI = parseInputPage;
						selectedPage = parseInputPage - 1;
						createPdfPanel(selectedPage);
						numberOfPagesTextField.setText(parseInputPage + pageStringSplitter + numberOfPages);
						return;
					}
					numberOfPagesTextField.setText(parseInputPage + pageStringSplitter + numberOfPages);
					numberOfPagesTextField.requestFocus();

				} catch (Exception e2) {
					numberOfPagesTextField.setText(selectedPageGUI + pageStringSplitter + numberOfPages);
				}
			}
		});
	}

	/**
	 * Set the current focus on the changing field.
	 * 
	 * @param visibleSignatureField
	 *            is the actual signature field
	 * @param rectangle
	 *            is the new dimenision of the changing field
	 */
	public void changeSignatureFieldList(VisibleSignatureField visibleSignatureField, Rectangle rectangle) {
		// Applies a new rectangle to the temp field whose SignatureField equals the given one,
		// selects it and enables Undo and Assume; existing document fields are not searched.
		LOG.trace("");
		for (VisibleSignatureField tmpSigField : pdfImagePanel.getTempSignatureFields()) {
			if (!tmpSigField.getSignatureField().equals(visibleSignatureField.getSignatureField())) {
				continue;
			}
			tmpSigField.changeDimension(rectangle, pdfImagePanel);
			pdfImagePanel.setSelectedSignatureField(tmpSigField);
			pdfImagePanel.invalidate();
			pdfImagePanel.repaint();
			undoButton.setEnabled(true);
			assumeButton.setEnabled(true);
			break;
		}

		invalidate();
		repaint();
		LOG.trace("init gui done");

	}

	/**
	 * Update the GUI if the user drags the mouse.
	 * 
	 * @param me
	 *            is the mouse event with modifiers
	 */
	@Override
	public void mouseDragged(MouseEvent me) {
		// The preview is built once per drag, on the first drag event, and only when pages are
		// loaded and the detail panel exists, since its spinners and sizes are read here.
		if (glassPaneImage == null && pdfPages != null && !pdfPages.isEmpty() && sigField != null) {

			Integer rows = (Integer) rowCount.getValue();
			Integer columns = (Integer) columnCount.getValue();

			// A drag from the single shape forces a 1x1 preview whatever the row and column
			// spinners say.
			if (me.getSource() instanceof JLabel && ((JLabel) me.getSource()).getName().equals(ONE_SQUARE)) {
				rows = 1;
				columns = 1;
			}

			glassPaneImage = createPreview(rows, columns);

			if (glassPaneImage != null) {
				Point p = new Point(me.getLocationOnScreen().x, me.getLocationOnScreen().y);
				glassPane.showIt(glassPaneImage, p);
			}
		}

		// Every later drag event only moves the existing preview to the pointer's screen location.
		if (glassPaneImage != null && glassPane.getImage() != null) {
			glassPane.moveIt(me.getLocationOnScreen());
		}

	}

	/**
	 * Builds a filled image the size of the fields to be placed; for 2 rows and 2 columns of 340
	 * by 85 pixels it is 340 + 5 + 340 = 685 wide and 85 + 5 + 85 = 175 high.
	 */
	private BufferedImage createPreview(Integer rows, Integer columns) {
		LOG.trace("");

		BufferedImage preview = null;

		if (rows == 1 && columns == 1) {
			preview = new BufferedImage(sigFieldWidth, sigFieldHeight, BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2d = preview.createGraphics();
			g2d.setColor(PdfImagePanel.COLOR_NEW_SIGFIELDS);
			g2d.fillRect(0, 0, sigFieldWidth, sigFieldHeight);

		} else {

			int previewWidth = 0;
			for (int i = 0; i < columns; i++) {
				previewWidth += sigFieldWidth;
				if (i != columns - 1) {
					previewWidth += HORIZONTAL_SIGFIELD_PADDING;
				}
			}

			int previewHeight = 0;
			for (int i = 0; i < rows; i++) {
				previewHeight += sigFieldHeight;
				if (i != rows - 1) {
					previewHeight += VERTICAL_SIGFIELD_PADDING;
				}
			}
			
			preview = new BufferedImage(previewWidth, previewHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = preview.createGraphics();

			int x = 0;
			// Columns form the outer loop and rows the inner one, so every field of a column
			// shares one x value.
			for (int i = 0; i < columns; i++) {
				int y = 0;
				for (int j = 0; j < rows; j++) {
					g2d.setColor(PdfImagePanel.COLOR_NEW_SIGFIELDS);
					g2d.fillRect(x, y, sigFieldWidth, sigFieldHeight);
					y += sigFieldHeight;
					if (j != rows - 1) {
						y += VERTICAL_SIGFIELD_PADDING;
					}
				}
				x += sigFieldWidth;

				if (i != columns - 1) {
					x += HORIZONTAL_SIGFIELD_PADDING;
				}

			}
		}

		return preview;

	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// nothing to do
	}

	/**
	 * Generates the fields after mouse released.
	 * 
	 * @param e
	 *            is the mouse event with modifiers
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		// A release without a preceding drag has no preview and is ignored.
		if (e == null) {
			return;
		}

		if (glassPaneImage == null) {
			return;
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				LOG.trace("");
				// The point is relative to the shape label the drag started on, so offsets below
				// turn it into page-panel coordinates.
				int mouseLocationX = e.getPoint().x;
				int mouseLocationY = e.getPoint().y;

				Integer rows = (Integer) rowCount.getValue();
				Integer columns = (Integer) columnCount.getValue();

				if (!(e.getSource() instanceof JLabel)) {
					return;
				}
				String labelName = ((JLabel) e.getSource()).getName();
				if (ONE_SQUARE.equals(labelName)) {
					int leftBorder = 5; // border left from panel that it's not drawn over the content pane to
										// signature fields are displayed completely
					int topBorder = 130;
					// Centres the field on the pointer: with mouse x 700, width 200 and a 300
					// pixel west panel, x = 700 - 100 - 300 + 5 = 305; with mouse y 50 and height
					// 80, y = 50 - 40 + 130 = 140.
					int roundX = mouseLocationX - sigFieldWidth / 2 - westPanel.getWidth() + leftBorder;
					int roundY = mouseLocationY - sigFieldHeight / 2 + topBorder;
					LOG.trace("Signaturfeld angelegt X:Y - {}:{}", roundX, roundY);

					// The whole rectangle must lie on the page's crop box; otherwise a message is
					// shown and no field is added.
					if (pdfImagePanel.isOnCropBox(roundX, roundY, sigFieldWidth, sigFieldHeight)) {
						SignatureField sf = new SignatureField(roundX, roundY, sigFieldWidth, sigFieldHeight);
						sf.setFieldName(getFieldName());
						// Page numbers of new fields are one-based, matching the table column and
						// the map values.
						sf.setPageNo(selectedPageGUI);
						sf.setUsableForSigning(true);

						VisibleSignatureField vsf = VisibleSignatureField.createFieldFromPanel(sf, pdfImagePanel);
						pdfImagePanel.getTempSignatureFields().add(vsf);

						if (signatureFieldListModel != null) {
							signatureFieldListModel
									.addRow(new Object[] { Boolean.FALSE, sf.getFieldName(), sf.getPageNo() });
						} else {
							JPanel eastPanel = createEastPanel();
							add(eastPanel, BorderLayout.EAST);
							eastPanel.invalidate();
							eastPanel.revalidate();
							eastPanel.repaint();
						}

						undoButton.setEnabled(true);
						assumeButton.setEnabled(true);

						// focused werden lassen
						setFocusForSigField(vsf, pdfImagePanel);

					} else {
						Document.getInstance().displayRedundantMessages(AdvancedPDFDialog.this, "pdf.error.notoncropbox",
								1);
					}
				} else if ("multiSquare".equals(labelName)) {
					// Same size arithmetic as createPreview, so the placed grid matches the
					// preview the user dragged.
					int previewWidth = 0;
					for (int i = 0; i < columns; i++) {
						previewWidth += sigFieldWidth;
						if (i != columns - 1) {
							previewWidth += HORIZONTAL_SIGFIELD_PADDING;
						}
					}

					int previewHeight = 0;
					for (int i = 0; i < rows; i++) {
						previewHeight += sigFieldHeight;
						if (i != rows - 1) {
							previewHeight += VERTICAL_SIGFIELD_PADDING;
						}
					}

					// The grid is centred on the pointer: with 2 columns of 200 pixels the grid is
					// 405 wide; mouse x 700 and a 300 pixel west panel give roundX 405, so the
					// columns start at x 203 and 408.
					int roundX = mouseLocationX - westPanel.getWidth() + 5;
					int roundY = mouseLocationY + 250;

					// Ensures a single error message per drop even when several cells fall off the
					// crop box; cells that fit are still added.
					boolean showError = false;

					int y = roundY - previewHeight / 2;
					for (int j = 0; j < rows; j++) {
						int x = roundX - (previewWidth / 2);

						for (int i = 0; i < columns; i++) {
							// Each cell is checked on its own, so a grid partly off the page keeps
							// only the cells inside the crop box.
							if (pdfImagePanel.isOnCropBox(x, y, sigFieldWidth, sigFieldHeight)) {
								SignatureField sf = new SignatureField(x, y, sigFieldWidth, sigFieldHeight);
								sf.setFieldName(getFieldName());
								sf.setPageNo(selectedPageGUI);
								sf.setUsableForSigning(true);

								VisibleSignatureField vsf = VisibleSignatureField.createFieldFromPanel(sf,
										pdfImagePanel);
								pdfImagePanel.getTempSignatureFields().add(vsf);

								if (signatureFieldListModel != null) {
									signatureFieldListModel.addRow(
											new Object[] { Boolean.FALSE, sf.getFieldName(), sf.getPageNo() });
								} else {
									JPanel eastPanel = createEastPanel();
									add(eastPanel, BorderLayout.EAST);
									eastPanel.invalidate();
									eastPanel.revalidate();
									eastPanel.repaint();
								}

								undoButton.setEnabled(true);
								assumeButton.setEnabled(true);

								// focused werden lassen
								setFocusForSigField(vsf, pdfImagePanel);

							} else if (!showError) {

								JLabel messageLabel = new JLabel(Messages.getString("dialog.pdf.error.notoncropbox.message"));

								// With a null parent the message dialog is centred on the screen
								// rather than on this frame.
								JOptionPane.showMessageDialog(null,
										ComponentUtils.makeFocusable(messageLabel),
										Messages.getString("dialog.pdf.error.notoncropbox.title"),
										JOptionPane.ERROR_MESSAGE);
								showError = true;
							}

							x += sigFieldWidth;
							if (i != columns - 1) {
								x += HORIZONTAL_SIGFIELD_PADDING;
							}
						}

						y += sigFieldHeight;
						if (j != rows - 1) {
							y += VERTICAL_SIGFIELD_PADDING;
						}
					}
				}

				pdfImagePanel.invalidate();
				pdfImagePanel.repaint();

				// The preview is hidden and cleared so the next drag starts a new one.
				glassPane.hideIt();
				glassPaneImage = null;
			}

			/**
			 * Get a unique name for the new signature field with a actualized counter.
			 * 
			 */
			private String getFieldName() {
				// Counts up from 1 until the name is free: with fields named Sig1 and Sig2 already
				// present and prefix Sig, the result is Sig3.
				int counter = 1;
				String fieldName = sigField.getText() + counter;
				while (fieldNameExist(fieldName)) {
					counter++;
					fieldName = sigField.getText() + counter;
				}
				return fieldName;
			}

			/**
			 * Test if the current generated pdf has this field name.
			 * 
			 * @param fieldName
			 *            is the actual fieldname
			 */
			private boolean fieldNameExist(String fieldName) {

				LOG.trace("");

				// Checks every field of the document, including those not usable for signing, with
				// exact case-sensitive comparison.
				for (Iterator<SignatureField> it = allSignatureFieldMap.keySet().iterator(); it.hasNext();) {
					SignatureField tmpSignatureField = it.next();
					if (tmpSignatureField.getFieldName().equals(fieldName)) {
						LOG.trace("Signaturfeldname : {}", fieldName);
						return true;
					}
				}

				// Temp fields from every page are checked too, so new names stay unique across the
				// whole document.
				for (VisibleSignatureField tmpVisibleSignatureField : pdfImagePanel.getTempSignatureFields()) {
					SignatureField tmpSignatureField = tmpVisibleSignatureField.getSignatureField();
					if (tmpSignatureField.getFieldName().equals(fieldName)) {
						LOG.trace("Signaturfeldname : {}", fieldName);
						return true;
					}
				}

				LOG.trace("Signaturfeld hat keinen Namen.");
				return false;
			}

		});
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// nothing to do
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// nothing to do
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// nothing to do
	}

	/** Changes the current pdf panel by changing the current SignatureField. */
	private void changeSelectedSignatureField() {

		LOG.trace("");

		// Clears every check mark before marking only the lead row.
		for (int i = 0; i < signatureFieldTable.getRowCount(); i++) {
			signatureFieldTable.setValueAt(Boolean.FALSE, i, 0);
		}

		// The lead index is the row most recently made part of the selection.
		int selectedRow = signatureFieldTable.getSelectionModel().getLeadSelectionIndex();

		if (signatureFieldTable.getRowCount() > 0) {
			signatureFieldTable.setValueAt(Boolean.TRUE, selectedRow, 0);
			assumeButton.setEnabled(true);

			int signatureFieldPage = ((Integer) signatureFieldTable.getValueAt(selectedRow, 2));
			// selectedPage is zero-based and the page column one-based, so page 1 in the table
			// matches index 0.
			if (selectedPage != signatureFieldPage - 1) {
				selectedPage = signatureFieldPage - 1;
				selectedPageGUI = signatureFieldPage;
				// The page switch builds a new PdfImagePanel before the lookups below, so they
				// search the fields of the row's page.
				createPdfPanel(selectedPage);
				numberOfPagesTextField.setText(selectedPageGUI + pageStringSplitter + numberOfPages);
			}

			for (VisibleSignatureField visibleSignatureField : pdfImagePanel.getPageSignatureFields()) {
				if (visibleSignatureField.getSignatureField().getFieldName()
						.equals(signatureFieldTable.getValueAt(selectedRow, 1))) {
					selectedSignatureField = visibleSignatureField;
					break;
				}
			}

			// A temp field with the same name replaces a match from the page fields, as in the
			// click handler.
			for (VisibleSignatureField visibleSignatureField : pdfImagePanel.getTempSignatureFields()) {
				if (visibleSignatureField.getSignatureField().getFieldName()
						.equals(signatureFieldTable.getValueAt(selectedRow, 1))) {
					selectedSignatureField = visibleSignatureField;
					break;
				}
			}
		}

		// When no name matched, selectedSignatureField keeps its previous value and that field is
		// selected on the panel again.
		if (selectedSignatureField == null) {
			return;
		}

		if (selectedSignatureField.getRect() == null) {
			return;
		}

		pdfImagePanel.setSelectedSignatureField(selectedSignatureField);
		pdfImagePanel.revalidate();
		pdfImagePanel.repaint();
		invalidate();
		repaint();
	}

	/**
	 * windowClosing fires only on the title-bar close; the Cancel and Assume actions close the
	 * document themselves before they hide the frame with setVisible(false).
	 */
	private class CleanUpWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			Utils.closeStream(pdfMetaData);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// empty
	}

	/**
	 * Returns the map field itself; it is empty when no pages were loaded.
	 */
	public HashMap<SignatureField, Integer> getSignableSignatureFieldMap() {
		// initMetaData replaces this map on each scan, so a reference taken before a rescan keeps
		// the earlier fields.
		return signableSignatureFieldMap;
	}
}
