package de.dalrefen.ecard.client.sign.gui.dialog.config.components.pdf;

import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.Page;
import de.drariren.csl.pdf.sign.impl.pdfbox.metadata.SignatureField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ermoeglicht das Anzeigen einer Seite aus einem PDF-Dokument.
 */
class PdfImagePanel extends JPanel
{

  private static final long serialVersionUID = 1L;
  /**
   * Logger fuer diese Klasse.
   */
  private static final Logger LOG = LogManager.getLogger(PdfImagePanel.class);
  /**
   * Farbe fuer die Markierung des sichtbaren Bereichs.
   */
  public static final Color COLOR_CROP_BOX = new Color(255, 0, 0, 100);
  /**
   * Farbe fuer Text im Signaturfeld.
   */
  public static final Color COLOR_TEXT_SIGFIELDS = new Color(0, 0, 0, 128);
  /**
   * Farbe fuer existierende Signaturfelder.
   */
  public static final Color COLOR_EXISTING_SIGFIELDS = new Color(60, 179, 113, 128);
  /**
   * Farbe fuer neue Signaturfelder.
   */
  public static final Color COLOR_NEW_SIGFIELDS = new Color(255, 215, 0, 128);
  /**
   * Standard Aufloesung des PDF-Seitenvorschaubildes.
   */
  public static final int RESOLUTION = 55;
  /**
   * Standard PDF Punkte pro Inch.
   */
  public static final float POINTS = 72f;
  /**
   * Standard scaling Faktor.
   */
  public static final float SCALE = 0.7638889f;
  /**
   * Aktueller scaling Faktor.
   */
  private static float scaling = SCALE;
  /**
   * Die skalierte Breite der CropBox.
   */
  int cropBoxWidth;
  /**
   * Die skalierte Hoehe der CropBox.
   */
  int cropBoxHeight;
  /**
   * Rotation der Seite in Grad.
   */
  private int rotation;
  /**
   * Das Bild der Seite.
   */
  private ImageIcon imageIcon;
  /**
   * Enthaelt die Metadaten der Seite.
   */
  private transient Page page;
  /**
   * Die Groesse des Panels.
   */
  private Dimension size;
  /**
   * Eine temporaere Grafikeinheit (erzeugt bei jedem Zeichnen neu).
   */
  private transient Graphics graphics;
  /**
   * Temporaere neu eingefuegte Signaturfelder.
   */
  private transient List<VisibleSignatureField> tempSignatureFields;
  /**
   * Liste der regulaer eingebundenen Signaturfelder aus dem Dokument.
   */
  private transient List<VisibleSignatureField> pageSignatureFields;
  /**
   * Das selektierte Rechteck, welches neu bewegt / veraendert wurde.
   */
  private Rectangle selectedSignatureFieldRect;
  /**
   * Das selektierte Signaturfeld, welches neu bewegt / veraendert wurde.
   */
  private transient VisibleSignatureField selectedSignatureField;
  /**
   * Die Standard Schriftart.
   */
  private final Font sigFieldFont;
  /**
   * Die Minimal Schriftart (fuer grosse Namen).
   */
  private final Font minFont;

  public PdfImagePanel(AdvancedPDFDialog parent, final BufferedImage bufferedImage, final Page page)
  {
    LOG.trace("");

    this.page = page;
    imageIcon = new ImageIcon(bufferedImage);
    // scaling is static, so this resets it for every panel, and all instances use whatever was set
    // last.
    setScaling(SCALE);
    // Preferred, minimum and maximum size all equal the image size, and with the null layout set
    // below, children are placed absolutely.
    size = new Dimension(imageIcon.getImage().getWidth(null), imageIcon.getImage().getHeight(null));
    LOG.trace("PDF-Seite-Image : {}", size);
    Resizer resizer = new Resizer(parent, this);
    addMouseListener(resizer);
    addMouseMotionListener(resizer);
    setPreferredSize(size);
    setMinimumSize(size);
    setMaximumSize(size);
    setSize(size);
    setLayout(null);
    // Rotation is read once here; later changes to the page are not reflected.
    rotation = page.getRotation();
    LOG.trace("page rotation : {}", rotation);
    // Needs page.getCropBox() to be non-null, because rotateCropBox reads its size without a
    // check.
    setCropBoxDimension(rotateCropBox(page));
    sigFieldFont = (Font) UIManager.get("Label.font");
    // Floor used by scaleFont for long names.
    minFont = sigFieldFont.deriveFont(8.0f);
  }

  @Override
  public void paintComponent(final Graphics g)
  {
    // Stored only for the helpers during this paint. The calls below run in drawing order: page
    // image, crop outline, existing fields, new fields, then the selection on top.
    graphics = g;
    drawPageImage();
    drawBox();
    drawPageSignatureFields();
    drawTmpSignatureFields();
    drawSelectedSignatureField();
  }

  /**
   * Das eigentliche Bild der Seite wird dargestellt.
   */
  private void drawPageImage()
  {
    if (graphics == null)
    {
      return;
    }
    graphics.drawImage(imageIcon.getImage(), 0, 0, null);
  }

  /**
   * Die CropBox bzw. MediaBox aus dem PDF-Entwurf, wird dargestellt.
   */
  private void drawBox()
  {
    graphics.setColor(COLOR_CROP_BOX);
    // The outline is drawn when at least one box exists. Its size always comes from the crop box
    // read at construction.
    if (page.getCropBox() == null && page.getMediaBox() == null)
    {
      if (page.getCropBox() == null)
      {
        LOG.trace("page.getCropBox() == null");
        LOG.error("Beschreibbare Bereich in PDF-Seite ist nicht vorhanden.");
      }
    }
    else
    {
      // drawRect covers width + 1 pixels, so the -1 keeps the outline within cropBoxWidth x
      // cropBoxHeight.
      graphics.drawRect(0, 0, cropBoxWidth - 1, cropBoxHeight - 1);
    }
  }

  /**
   * Skaliert die Schrift so, dass die angezeigte Schrift in das Signaturfeld passt.
   */
  private Font scaleFont(Graphics g, VisibleSignatureField vsf)
  {
    Font ret = sigFieldFont;
    char[] name = vsf.getSignatureField().getFieldName().toCharArray();
    int len = g.getFontMetrics(ret).charsWidth(name, 0, name.length);
    // Targets 90% of the field width: the base size times the ratio of that width to the name's
    // width at base size. Example with a 12 pt font and a name 100 px wide: a 100 px field gives
    // 10.8; a 200 px field gives 21.6, capped to the base font; a 50 px field gives 5.4, raised to
    // minFont. An empty name makes len 0, and with a positive width the float division gives
    // Infinity, so the base font is used.
    float fontSize = ((vsf.getWidth() * 0.9f) / len) * ret.getSize();
    if (fontSize > sigFieldFont.getSize())
    {
      return sigFieldFont;
    }
    if (fontSize < 8.0f)
    {
      return minFont;
    }
    return ret.deriveFont(fontSize);
  }

  /**
   * Die aus dem PDF-Entwurf zu diesem Seiten-Nummer vorhandenen Signaturfelder, werden dargestellt.
   */
  private void drawPageSignatureFields()
  {
    for (VisibleSignatureField signatureField : getPageSignatureFields())
    {
      graphics.setColor(COLOR_EXISTING_SIGFIELDS);
      graphics.fillRect(signatureField.getX(), signatureField.getY(),
          signatureField.getWidth(), signatureField.getHeight());
      // "ToolTipText" is just some longish string; the result is not used
      graphics.getFontMetrics(sigFieldFont).getStringBounds("ToolTipText",
          graphics).getWidth();
      graphics.setFont(scaleFont(graphics, signatureField));
      graphics.setColor(COLOR_TEXT_SIGFIELDS);
      // drawString positions the baseline, so font size + 2 below the top keeps the text inside
      // the field, 3 px in from the left.
      graphics.drawString(signatureField.getSignatureField().getFieldName(),
          signatureField.getX() + 3, signatureField.getY()
          + graphics.getFont().getSize() + 2);
    }
  }

  /**
   * Temporaere Signaturfelder (muessen noch nicht schon im PDF sein) dieser Seite werden dargestellt.
   */
  private void drawTmpSignatureFields()
  {
    if (tempSignatureFields == null)
    {
      return;
    }
    for (VisibleSignatureField signatureField : tempSignatureFields)
    {
      LOG.trace("Signaturfeld neu : {}", signatureField.getSignatureField().getFieldName());
      // The temporary list may hold fields of other pages; only those with this page number are
      // drawn.
      if (page != null && page.getPageNo() == signatureField.getSignatureField().getPageNo())
      {
        graphics.setColor(COLOR_NEW_SIGFIELDS);
        graphics.fillRect(signatureField.getX(), signatureField.getY(),
            signatureField.getWidth(), signatureField.getHeight());
        Font f = scaleFont(graphics, signatureField);
        graphics.setFont(f);
        graphics.setColor(COLOR_TEXT_SIGFIELDS);
        graphics.drawString(signatureField.getSignatureField().getFieldName(),
            signatureField.getX() + 3, signatureField.getY()
            + graphics.getFont().getSize() + 2);
      }
    }
  }

  /**
   * Das selektierte Feld, welches neu bewegt / veraendert wurde.
   */
  private void drawSelectedSignatureField()
  {
    if (selectedSignatureField == null)
    {
      return;
    }
    if (page == null)
    {
      return;
    }
    if (page.getPageNo() != selectedSignatureField.getSignatureField().getPageNo())
    {
      return;
    }
    graphics.setColor(COLOR_TEXT_SIGFIELDS);
    int selectedX = selectedSignatureField.getX();
    int selectedY = selectedSignatureField.getY();
    int selectedWidth = selectedSignatureField.getWidth();
    int selectedHeight = selectedSignatureField.getHeight();
    // A rectangle set from outside is drawn as given; only when none is set is it taken from the
    // field. The border below always follows the field's current bounds, one pixel larger on each
    // side.
    if (selectedSignatureFieldRect == null)
    {
      selectedSignatureFieldRect = new Rectangle(selectedX, selectedY,
          selectedWidth, selectedHeight);
    }
    ((Graphics2D) graphics).draw(selectedSignatureFieldRect);
    Rectangle borderRect =
        new Rectangle(selectedX - 1, selectedY - 1,
        selectedWidth + 2, selectedHeight + 2);
    ((Graphics2D) graphics).draw(borderRect);
  }

  /**
   * Setzt den scaling Wert, welcher beim Zeichnen der PDF-Seite verwandt wird.
   */
  private static void setScaling(float value)
  {
    scaling = value;
  }

  /**
   * Rechnet vom PDF-Format zum Bildschirmformat um.
   *
   * @return Der gerundete Pixel Wert fuer Bildschirmformat.
   */
  public static int scaled(Float pdfValue)
  {
    // scaling defaults to SCALE, which equals RESOLUTION / POINTS (55 / 72) and turns PDF points
    // into preview pixels. Example: a 595 pt wide page gives round(454.5) = 455 px. Math.abs makes
    // negative input positive, so -10 pt gives 8.
    return Math.abs(Math.round((pdfValue * scaling)));
  }

  /**
   * Rotiert die dargestellte CropBox.
   */
  private int[] rotateCropBox(Page page)
  {
    int rotationPrivate = page.getRotation();
    de.drariren.csl.pdf.sign.impl.pdfbox.metadata.Rectangle rect = page.getCropBox();
    LOG.trace("Rotation {}, CropBox - W:H - {}:{}", rotationPrivate, rect.getWidth(), rect.getHeight());
    int[] cropBoxDimension = new int[2];
    // For 90 and 270 degrees, width and height are swapped so the outline matches the rotated
    // preview. Every other value keeps the orientation.
    if (rotationPrivate == 90 || rotationPrivate == 270)
    {
      cropBoxDimension[0] = scaled(rect.getHeight());
      cropBoxDimension[1] = scaled(rect.getWidth());
    }
    else
    {
      cropBoxDimension[0] = scaled(rect.getWidth());
      cropBoxDimension[1] = scaled(rect.getHeight());
    }
    LOG.trace("CropBox : W:H - {}:{}", cropBoxDimension[0], cropBoxDimension[1]);
    return cropBoxDimension;
  }

  /**
   * Rechnet vom Bildschirmformat zum PDF-Format um.
   */
  public static int unscaled(final Integer intValue)
  {
    // Inverse of scaled at the default factor, 72 / 55; the float constant keeps the division
    // fractional. Rounding both ways can drift: 455 px gives round(595.6) = 596 pt, not the
    // starting 595. A null argument throws on unboxing.
    return Math.abs(Math.round(POINTS * intValue / RESOLUTION));
  }

  /**
   * Rechnet vom Bildschirmformat zum PDF-Format um.
   */
  public static int unscaled(final Float floatValue)
  {
    return Math.abs(Math.round(POINTS * floatValue / RESOLUTION));
  }

  /**
   * Never returns null, so callers can add to the returned list directly.
   */
  public List<VisibleSignatureField> getTempSignatureFields()
  {
    if (tempSignatureFields == null)
    {
      tempSignatureFields = new ArrayList<VisibleSignatureField>();
    }
    return tempSignatureFields;
  }

  /**
   * Erzeugt eine Liste der im aktuellen Entwurf vorhandenen Signaturfelder.
   *
   * @return Die Liste der Signaturfelder aus dem PDF-Entwurf (wenn vorhanden).
   */
  public List<VisibleSignatureField> getPageSignatureFields()
  {
    // Built once on first use; later changes to the page's fields are not picked up.
    if (pageSignatureFields == null)
    {
      pageSignatureFields = new ArrayList<VisibleSignatureField>();
      for (SignatureField signatureField : page.getSignatureFields())
      {
        pageSignatureFields.add(VisibleSignatureField.createFieldFromPDF(signatureField, this));
      }
    }
    return pageSignatureFields;
  }

  /**
   * null is allowed: drawing then skips temporary fields and the getter creates an empty list.
   */
  public void setTempSignatureFields(final List<VisibleSignatureField> tempSignatureFields)
  {
    this.tempSignatureFields = tempSignatureFields;
  }

  public Rectangle getSelectedSignatureFieldRect()
  {
    return selectedSignatureFieldRect;
  }

  /**
   * Liefert das derzeit ausgewaehlte Signaturfeld.
   */
  public VisibleSignatureField getSelectedSignatureField()
  {
    return selectedSignatureField;
  }

  /**
   * Keeps the selection rectangle in step with the field; null clears both.
   */
  public void setSelectedSignatureField(final VisibleSignatureField selectedSignatureField)
  {
    LOG.trace("");
    this.selectedSignatureField = selectedSignatureField;
    if (selectedSignatureField != null)
    {
      setSelectedSignatureFieldRect(selectedSignatureField.getRect());
    }
    else
    {
      setSelectedSignatureFieldRect(null);
    }
  }

  public void setSelectedSignatureFieldRect(final Rectangle selectedSignatureFieldRect)
  {
    this.selectedSignatureFieldRect = selectedSignatureFieldRect;
  }

  /**
   * Ueberprueft ob, ein Rechteck innerhalb der CropBox liegt.
   *
   * @return true oder false, je nachdem ob das Signaturfeld in die CropBox passt.
   */
  public boolean isOnCropBox(int positionX, int positionY, float sigFieldWidth, float sigFieldHeight)
  {
    boolean onCropBox = true;
    // Needs both boxes, whereas drawBox draws with either one.
    if (page.getCropBox() == null || page.getMediaBox() == null)
    {
      return false;
    }

    if (positionX < 0 || positionY < 0)
    {
      LOG.trace("Position x:y - {}:{}", positionX, positionY);
      onCropBox = false;
    }
    // && binds before ||, so the height test runs even after a negative position; it can only set
    // false, so the result is unchanged. Touching the edge counts as inside: x 400 plus width 55
    // on a box 455 wide passes.
    if (onCropBox && positionX + sigFieldWidth > cropBoxWidth
        || positionY + sigFieldHeight > cropBoxHeight)
    {
      LOG.trace("Position x:y - {}:{}", positionX, positionY);
      LOG.trace("sigField w:h - {}:{}", sigFieldWidth, sigFieldHeight);
      LOG.trace("cropBox  w:h - {}:{}", cropBoxWidth, cropBoxHeight);
      onCropBox = false;
    }

    return onCropBox;
  }

  /**
   * Liefert die Rotation der angezeigten Seite des PDF-Dokumentes.
   *
   * @return Rotation in Grad
   */
  public int getRotation()
  {
    LOG.trace("Rotation : {}\u00b0", rotation);
    return rotation;
  }

  /**
   * Setzt die Variable cropBoxWidth und cropBoxHeight.
   */
  private void setCropBoxDimension(int[] cropBoxDim)
  {
    // Index 0 is the width and 1 the height, as returned by rotateCropBox.
    this.cropBoxWidth = cropBoxDim[0];
    this.cropBoxHeight = cropBoxDim[1];
  }
}
