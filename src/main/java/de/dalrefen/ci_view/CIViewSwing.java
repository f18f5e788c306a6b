/*
 * Builds a Swing view that summarises one certificate and can expand to show its full details. The
 * constructor calls scanX509Certificate, which flattens the certificate into label/value pairs and
 * fills the summary fields. run() must be called afterwards to fill the component returned by
 * getView(). It adds a header grid (icon, subject, issuer, expiry, optional level, CommonPKI and
 * base-certificate rows), a divider and a toggle checkbox. It then adds a details panel that
 * create() builds from the pairs through SwingRun.buildRow. The alpha set by setTransparenty() is
 * read only while run() builds components, so it must be set before run().
 */
package de.dalrefen.ci_view;

import de.dalrefen.ci.Flattable;
import de.dalrefen.ci.Hex;
import de.dalrefen.ci.QLevel;
import de.dalrefen.ci.asn1.OBJECTIDENTIFIER;
import de.dalrefen.ci.asn1.x509.AttributeCertificate;
import de.dalrefen.ci.asn1.x509.Certificate;
import de.dalrefen.ci.asn1.x509.Extensions;
import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ci.asn1.x509.IssuerSerial;
import de.dalrefen.ci.asn1.x509.PolicyInformation;
import de.dalrefen.ci.asn1.x509.QCStatement;
import de.dalrefen.ci.asn1.x509.Subject;
import de.dalrefen.ci.asn1.x509.ext.CertificatePoliciesExtension;
import de.dalrefen.ci.asn1.x509.ext.QCStatementsExtension;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/** A swing component for displaying a certificate. */
public class CIViewSwing {
  
  /**
   * Base component with a GridBagLayout and no background. The first instance derives the shared
   * static fonts from the look-and-feel "Menu.font" at 11pt. Code that reads CView.fontPlain or
   * fontBold relies on at least one CView having been constructed first.
   */
  static class CView extends JComponent {
    private static final long serialVersionUID = 1L;
    protected static Font fontPlain = null;
    protected static Font fontBold = null;

    public CView() {
      super();
      this.setLayout(new GridBagLayout());
      // Only the first construction derives the fonts; later instances reuse them even if the
      // look-and-feel has changed since.
      if (fontPlain==null) {
        Font mf = UIManager.getFont("Menu.font");
        fontPlain = mf.deriveFont(11f);
        fontBold = fontPlain.deriveFont(Font.BOLD);
      }
      this.setOpaque(false);
    }
  }
  
  /**
   * Scrollable content panel meant for a scroll pane. It follows the viewport width, so text wraps
   * instead of scrolling sideways, and it scrolls only vertically.
   */
  static class CScrollView extends CView implements Scrollable {
    private static final long serialVersionUID = 1L;
    private static int unitHorizontal = 0;
    private static int unitVertical = 0;
    
    public CScrollView() {
      super();
      // The units are computed once and shared: horizontal is the widest advance in
      // FontMetrics.getWidths() for the plain font, and vertical is one line height.
      if (unitHorizontal==0) {
        FontMetrics fm = getFontMetrics(fontPlain);
        int[] widths = fm.getWidths();
        for (int i : widths) {
          unitHorizontal = Math.max(i, unitHorizontal);
        }
        unitVertical = fm.getHeight();
      }
      // Fixed 15 pixel padding on all sides; nested CScrollViews each add their own padding.
      EmptyBorder border = new EmptyBorder(15, 15, 15, 15);
      setBorder(border);
    }

    @Override // Scrollable
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override // Scrollable
    public int getScrollableUnitIncrement(Rectangle _visibleRect, int _orientation, int _direction) {
      if (_orientation==SwingConstants.HORIZONTAL) {
        return unitHorizontal;
      }
      return unitVertical;
    }

    @Override // Scrollable
    public int getScrollableBlockIncrement(Rectangle _visibleRect, int _orientation, int _direction) {
      // A block scroll moves by one full visible page in the given direction.
      if (_orientation==SwingConstants.HORIZONTAL) {
        return _visibleRect.width;
      }
      return _visibleRect.height;
    }

    @Override // Scrollable
    public boolean getScrollableTracksViewportWidth() {
      // Returning true forces the panel width to the viewport, which is why value areas wrap
      // rather than widen the panel.
      return true;
    }

    @Override // Scrollable
    public boolean getScrollableTracksViewportHeight() {
      // The height is not forced, so a vertical scrollbar appears once the preferred height
      // exceeds the viewport.
      return false;
    }
  }
  
  /**
   * Border that paints a single horizontal line along the top edge; set on an empty JPanel it acts
   * as a divider rule. The insets reserve exactly one pixel at the top for the line.
   */
  private static final class HRBorder implements Border {
    private final Color c;

    public HRBorder(Color _c) {
      super();
      c = _c;
    }

    public void paintBorder(Component _c, Graphics _g, int _x, int _y, int _width, int _height) {
      _g.setColor(c);
      _g.drawLine(_x,_y,_x+_width,_y);
    }

    public Insets getBorderInsets(Component _c) {
      return new Insets(1,0,0,0);
    }

    public boolean isBorderOpaque() {
      return true;
    }
  }
  
  //-- CIViewSwing
  
  static final Insets left = new Insets(2, 5, 2, 5);
  /**
   * Used for the details checkbox and the details panel so they sit flush with the grid.
   */
  private static final Insets zero = new Insets(0, 0, 0, 0);
  
  /**
   * Client property key put on the header text areas; the detail rows built by SwingRun do not
   * carry it.
   */
  private static final String DO_NOT_SELECT = "do_not_select";

  /**
   * Summary fields, all filled by scanX509Certificate during construction and read by run() to
   * build the header.
   */
  protected String subjectCN;
  protected String issuerCN;
  protected String expirationDate;
  protected boolean isAttributeCertificate;
  protected boolean expired;
  protected QLevel level;
  protected boolean commonPKIExtensions;
  protected String baseCertificateSCN;
  protected String baseCertificateSN;
  protected List<Flattable.Pair> pairs;
  /**
   * Header builder; its row counter advances as run() adds each header line.
   */
  private final SwingRun run;
  private final boolean detailes;
  /**
   * Alpha used for every color and icon; 255 means opaque, and setTransparenty(true) lowers it to
   * 224.
   */
  private int alpha;

  /**
   * scanX509Certificate must run first, because it fills the summary fields that run() reads. A
   * null locale falls back to the default locale for both bundle lookups.
   */
  public CIViewSwing(FlatCertificate _cert, boolean _detailes, boolean _short, Date _referenceDate, Locale _locale) {
    pairs = scanX509Certificate(_cert, _referenceDate, _short, ResourceBundle.getBundle(Flattable.class.getName(), _locale == null ? Locale.getDefault() : _locale));
    alpha = 255;
    run = new SwingRun(this);
    run._cv = new CScrollView();
    detailes = _detailes;
    run.res = ResourceBundle.getBundle(Flattable.class.getName(), _locale == null ? Locale.getDefault() : _locale);
  }

  /**
   * Returns the pairs produced by cert.flatten and, as a side effect, sets subjectCN, issuerCN,
   * expiry, attribute-certificate data, the CommonPKI flag and level.
   */
  private List<Flattable.Pair> scanX509Certificate(FlatCertificate cert, Date _referenceDate, boolean _short, ResourceBundle res) {
    List<Flattable.Pair> result = new ArrayList<>();
    result = cert.flatten(res, _short);
    subjectCN = cert.getSubjectCommonName();
    issuerCN = cert.getIssuer().getDisplayName();
    Date notAfter = cert.getNotAfter();
  
    // A null reference date means the check is made against the current time.
    if (_referenceDate==null) {
      _referenceDate = new Date();
    }
    if (notAfter!=null) {
      // Expired only when the reference date is strictly after notAfter, so a reference date equal
      // to notAfter is still valid. The "formatpattern" key takes precedence over
      // "dateformat.pattern.long".
      expired = _referenceDate.after(notAfter);
      SimpleDateFormat sdf = new SimpleDateFormat(res.getString(res.containsKey("formatpattern") ? "formatpattern" : "dateformat.pattern.long"));
      expirationDate = sdf.format(notAfter);
    } else if (cert instanceof Certificate) {
      Certificate c = (Certificate) cert;
      expirationDate = Hex.replace(res.getString("date.unparsable"), "XXX", c.getTBSCertificate().getValidity().getNotAfterTime().getValueAsString());
    }
    isAttributeCertificate = cert instanceof AttributeCertificate;
    // For attribute certificates the base certificate name comes from the holder subject, and a
    // serial number is taken only when that subject is an IssuerSerial.
    if (isAttributeCertificate) {
      AttributeCertificate crt = (AttributeCertificate) cert;
      Subject subject = crt.getAttributeCertificateInfo().getSubject();
      baseCertificateSCN = subject.getDisplayName();
      if (subject instanceof IssuerSerial) {
        IssuerSerial is = (IssuerSerial) subject;
        baseCertificateSN = is.getSerialnumber().getValueAsString();
      }
    }
    commonPKIExtensions = cert.hasCommonPKIrestrictions();
    
    // Level starts as UNKNOWN. A QC statement with OID 0.4.0.1862.1.1 sets QCPPLUS_DE. The
    // certificate-policies check runs afterwards, so policy 1.3.36.8.1.1 overrides that with
    // QCPPLUS_DE_ACCREDITED when both are present.
    level = QLevel.UNKNOWN;
    OBJECTIDENTIFIER qcComplience = OBJECTIDENTIFIER.valueOf("0.4.0.1862.1.1");
    Extensions exts = cert.getExtensions();
    if (exts!=null) {
      // The casts assume the extension found under each OID string is of the matching extension
      // class; a missing extension simply skips that check.
      QCStatementsExtension qcStM = (QCStatementsExtension)cert.getExtensions().get("1.3.6.1.5.5.7.1.3");
      if (qcStM!=null) {
        List<QCStatement> statements = qcStM.getQCStatements();
        for (QCStatement qcs : statements) {
          if (qcComplience.equals(qcs.getOID())) {
            level = QLevel.QCPPLUS_DE;
            break;
          }
        }
      }
      qcComplience = OBJECTIDENTIFIER.valueOf("1.3.36.8.1.1");
      CertificatePoliciesExtension cp = (CertificatePoliciesExtension) cert.getExtensions().get("2.5.29.32");
      if (cp!=null) {
        List<PolicyInformation> list = cp.getPolicyInformations();
        for (PolicyInformation pi : list) {
          if (qcComplience.equals(pi.getCertPolicyId())) {
            level = QLevel.QCPPLUS_DE_ACCREDITED;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns the same component before and after run(); it stays empty until run() has been called.
   */
  public JComponent getView() {
    return run._cv;
  }
  
  public static String getComponentVersion() {
    return Version.VERSION;
  }
  
  /**
   * @return the name.
   */
  public static String getComponentName() {
    return "CI View";
  }
  
  /**
   * Only colors and icons created after this call use the new alpha; 224 is about 88% opacity.
   */
  public void setTransparenty(boolean _a) {
    this.alpha = (_a) ? 224 : 255;
  }

  /**
   * Every color getter carries the current alpha, so a transparent view dims titles, labels,
   * values and warnings alike.
   */
  public Color getTitleColor() {
    return new Color(170, 170, 170, alpha);
  }

  public Color getLabelColor() {
    return new Color(128, 128, 128, alpha);
  }

  public Color getValueColor() {
    return new Color(0, 0, 0, alpha);
  }

  public Color getWarningColor() {
    return new Color(160, 0, 0, alpha);
  }

  /**
   * Lays out the header on grid columns 0 (icon), 1 (labels) and 2 (values), advancing run.row
   * after each line. It finishes with the divider, the toggle and the details panel on their own
   * rows.
   */
  public void run() {
    try {
      // Loads "attributecertificate.png" or "certificate.png" from this class's package.
      ImageIcon icon = new ImageIcon(CIViewSwing.class.getResource((isAttributeCertificate ? "attribute" : "")+"certificate.png"));
      if (alpha<255) {
        icon = TransparencyFilter.createDimmedImage(icon, alpha);
      }
      JLabel img = new JLabel(icon);
      // The disabled icon is dimmed again from the possibly already dimmed icon. With alpha 224,
      // an opaque pixel becomes 224 in the icon and round(224*224/255)=197 in the disabled icon.
      img.setDisabledIcon(TransparencyFilter.createDimmedImage(icon, alpha));
      // The icon spans three rows, so it sits beside the subject, issuer and expiry lines.
      run._cv.add(img, new GridBagConstraints(0, run.row, 1, 3, 0, 0, GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
      JTextArea subject = new JTextArea(run.res.getString("subjectdn"));
      subject.setOpaque(false);
      subject.setFont(CView.fontBold);
      subject.setBackground(null);
      subject.setLineWrap(false);
      subject.setWrapStyleWord(true);
      subject.setEditable(false);
      subject.putClientProperty(DO_NOT_SELECT, "");
      subject.setForeground(getLabelColor());
      subject.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
      run._cv.add(subject,
          new GridBagConstraints(1, run.row, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, left, 0, 0));
      JTextArea tc = new JTextArea(subjectCN);
  
      tc.setOpaque(false);
      tc.setFont(CView.fontBold);
      tc.setBackground(null);
      tc.setForeground(getValueColor());
      tc.setLineWrap(false);
      tc.setWrapStyleWord(true);
      tc.setEditable(false);
      tc.putClientProperty(DO_NOT_SELECT, "");
      run._cv.add(tc, new GridBagConstraints(2, run.row, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                              left, 0, 0));
      run.row++;
  
      JTextArea issuer = new JTextArea(run.res.getString("issuerdn"));
      issuer.setOpaque(false);
      issuer.setFont(CView.fontBold);
      issuer.setBackground(null);
      issuer.setLineWrap(false);
      issuer.setWrapStyleWord(true);
      issuer.setEditable(false);
      issuer.putClientProperty(DO_NOT_SELECT, "");
      issuer.setForeground(getLabelColor());
      issuer.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
      run._cv.add(issuer, new GridBagConstraints(1, run.row, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                  left, 0, 0));
      JTextArea tc1 = new JTextArea(issuerCN);
  
      tc1.setOpaque(false);
      tc1.setFont(CView.fontPlain);
      tc1.setBackground(null);
      tc1.setForeground(getValueColor());
      tc1.setLineWrap(false);
      tc1.setWrapStyleWord(true);
      tc1.setEditable(false);
      tc1.putClientProperty(DO_NOT_SELECT, "");
      run._cv.add(tc1, new GridBagConstraints(2, run.row, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                               left, 0, 0));
  
      run.row++;
      JTextArea l = new JTextArea(run.res.getString("general.validto"));
      l.setOpaque(false);
      l.setFont(CView.fontBold);
      l.setBackground(null);
      l.setLineWrap(false);
      l.setWrapStyleWord(true);
      l.setEditable(false);
      l.putClientProperty(DO_NOT_SELECT, "");
      l.setForeground(getLabelColor());
      l.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
      run._cv.add(l, new GridBagConstraints(1, run.row, 1, 1, 0, 1, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, left, 0, 0));
      JTextArea tc2 = new JTextArea(expirationDate);
  
      tc2.setOpaque(false);
      tc2.setFont(CView.fontPlain);
      tc2.setBackground(null);
      tc2.setForeground(getValueColor());
      tc2.setLineWrap(false);
      tc2.setWrapStyleWord(true);
      tc2.setEditable(false);
      tc2.putClientProperty(DO_NOT_SELECT, "");
      // An expired date is drawn in a fully opaque dark red that ignores the alpha setting.
      if (expired) {
        tc2.setForeground(new Color(160, 0, 0));
      }
      run._cv.add(tc2, new GridBagConstraints(2, run.row, 1, 1, 0, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                                               left, 0, 0));
      run.row++;
      // The level row appears only for the two qualified levels; its text is looked up with the
      // enum constant's name as the bundle key.
      if (level==QLevel.QCPPLUS_DE || level==QLevel.QCPPLUS_DE_ACCREDITED) {
        JTextArea _l1 = new JTextArea(run.res.getString("signature.level"));
        _l1.setOpaque(false);
        _l1.setFont(CView.fontBold);
        _l1.setBackground(null);
        _l1.setLineWrap(false);
        _l1.setWrapStyleWord(true);
        _l1.setEditable(false);
        _l1.putClientProperty(DO_NOT_SELECT, "");
        _l1.setForeground(getLabelColor());
        _l1.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
        run._cv.add(_l1, new GridBagConstraints(1, run.row, 1, 1, 0, 1, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, left, 0, 0));
        JTextArea tc3 = new JTextArea(run.res.getString(level.name()));
      
        tc3.setOpaque(false);
        tc3.setFont(CView.fontPlain);
        tc3.setBackground(null);
        tc3.setForeground(getValueColor());
        tc3.setLineWrap(false);
        tc3.setWrapStyleWord(true);
        tc3.setEditable(false);
        tc3.putClientProperty(DO_NOT_SELECT, "");
        run._cv.add(tc3, new GridBagConstraints(2, run.row, 1, 1, 0, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                                              left, 0, 0));
        run.row++;
      }
      // The CommonPKI notice fills only the value column and has no label.
      if (commonPKIExtensions) {
        JTextArea tc3 = new JTextArea(run.res.getString("has.commonPKIExtensions"));
      
        tc3.setOpaque(false);
        tc3.setFont(CView.fontPlain);
        tc3.setBackground(null);
        tc3.setForeground(getValueColor());
        tc3.setLineWrap(false);
        tc3.setWrapStyleWord(true);
        tc3.setEditable(false);
        tc3.putClientProperty(DO_NOT_SELECT, "");
        run._cv.add(tc3, new GridBagConstraints(2, run.row, 1, 1, 0, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                                              left, 0, 0));
        run.row++;
      }
      if (isAttributeCertificate) {
        JTextArea l1 = new JTextArea(run.res.getString("baseCertificate.scn"));
        l1.setOpaque(false);
        l1.setFont(CView.fontBold);
        l1.setBackground(null);
        l1.setLineWrap(false);
        l1.setWrapStyleWord(true);
        l1.setEditable(false);
        l1.putClientProperty(DO_NOT_SELECT, "");
        l1.setForeground(getLabelColor());
        l1.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
        run._cv.add(l1, new GridBagConstraints(1, run.row, 1, 1, 0, 1, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, left, 0, 0));
        // Picks the key "baseCertificate.with.sn" or "baseCertificate.without.sn". The chosen text
        // then goes through Hex.replace on "#" with the base name and, only when a serial exists,
        // again with the serial.
        String n = run.res.getString("baseCertificate.with"+(baseCertificateSN!=null ? "" : "out")+".sn");
        n = Hex.replace(n, "#",baseCertificateSCN);
        if (baseCertificateSN!=null) {
          n = Hex.replace(n, "#",baseCertificateSN);
        }
        JTextArea tc3 = new JTextArea(n);
      
        tc3.setOpaque(false);
        tc3.setFont(CView.fontPlain);
        tc3.setBackground(null);
        tc3.setForeground(getValueColor());
        tc3.setLineWrap(false);
        tc3.setWrapStyleWord(true);
        tc3.setEditable(false);
        tc3.putClientProperty(DO_NOT_SELECT, "");
        run._cv.add(tc3, new GridBagConstraints(2, run.row, 1, 1, 0, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                                              left, 0, 0));
        run.row++;
      }
      JPanel titleLine = new JPanel(null);
      titleLine.setBorder(new HRBorder(getTitleColor()));
      // The divider spans all three columns and takes the row after the last header line.
      run._cv.add(titleLine, new GridBagConstraints(0, run.row++, 3, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 3, 0), 0, 0));
      
      final JCheckBox details = new JCheckBox(run.res.getString("details"));
      details.setName("switch");
      details.setOpaque(false);
      details.setBackground(null);
      details.setForeground(getTitleColor());
      details.setFocusPainted(false);
      // The checkbox borrows the tree's collapsed and expanded icons as a disclosure arrow.
      details.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
      details.setSelectedIcon(UIManager.getIcon("Tree.expandedIcon"));
      details.setPressedIcon(UIManager.getIcon("Tree.collapsedIcon"));
      details.setSelected(detailes);
      // The details panel is built up front and only its visibility changes when the checkbox is
      // toggled.
      final CView detailsPanel = create(run);
      detailsPanel.setVisible(detailes);
      if (detailes) {
        subject.setLineWrap(true);
        issuer.setLineWrap(true);
        detailsPanel.setVisible(detailes);
        details.setPressedIcon(detailes ? UIManager.getIcon("Tree.expandedIcon") : UIManager.getIcon("Tree.collapsedIcon"));
      }
      // Each toggle shows or hides the details and switches subject and issuer to line wrapping;
      // the wrapping is not turned off again on collapse.
      details.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent _e) {
          subject.setLineWrap(true);
          issuer.setLineWrap(true);
          boolean expanded = _e.getStateChange() == ItemEvent.SELECTED;
          detailsPanel.setVisible(expanded);
          details.setPressedIcon(expanded ? UIManager.getIcon("Tree.expandedIcon") : UIManager.getIcon("Tree.collapsedIcon"));
        }
      });
      run._cv.add(details, new GridBagConstraints(0, run.row++, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, zero, 0, 0));
      run._cv.add(detailsPanel, new GridBagConstraints(0, run.row++, 3, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, zero, 0, 0));
      // Resets wrapping after the build, which undoes the wrapping set in the detailes branch
      // above. Wrapping is therefore active only after the first toggle.
      subject.setLineWrap(false);
      issuer.setLineWrap(false);
    } catch (IOException _e) {
      throw new UncheckedIOException(_e);
    }
  }

  /**
   * Uses a separate SwingRun with its own row counter starting at 0 and its own CScrollView,
   * sharing only the resource bundle. Each pair becomes one or two grid rows through buildRow.
   */
  private CView create(CIViewSwing.SwingRun _run) throws IOException {
    CIViewSwing.SwingRun tmp = new CIViewSwing.SwingRun(this);
    tmp._cv = new CScrollView();
    tmp.res = _run.res;
    for (Flattable.Pair pair : pairs) {
      tmp.buildRow(pair.label,pair.value);
    }
    JComponent empty = new JPanel();
    empty.setOpaque(false);
    // The trailing empty panel has weights of 1.0, so it takes all spare space and keeps the rows
    // packed at the top left.
    tmp._cv.add(empty, new GridBagConstraints(1, tmp.row++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, left, 0, 0));
    return tmp._cv;
  }

  /**
   * Per-panel build state: the next free grid row, the target component, the resource bundle and
   * the CIViewSwing whose colors are applied.
   */
  private static final class SwingRun {
    int row;
    CView _cv;
    ResourceBundle res;
    CIViewSwing colors;
    
    SwingRun(CIViewSwing _colors) {
      super();
      colors=_colors;
    }

    /**
     * Handles three cases. A label without a value becomes a section title followed by a divider
     * rule. A value, with or without a label, becomes a label and value row. Both null become an
     * empty spacer spanning two columns. For example ("Issuer", null) gives a title and (null,
     * null) gives a blank row.
     */
    protected void buildRow(String _label, String _value) {
      if (_label !=null &&  _value==null) {
        JTextArea l = new JTextArea(_label);
        l.setOpaque(false);
        l.setFont(CView.fontBold);
        l.setBackground(null);
        l.setLineWrap(false);
        l.setWrapStyleWord(true);
        l.setEditable(false);
        l.setForeground(colors.getTitleColor());
        l.setAlignmentX(JTextArea.RIGHT_ALIGNMENT);
        _cv.add(l, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                             new Insets(5, left.left, 5, left.right), 0, 0));
        JPanel titleLine = new JPanel(null);
        titleLine.setBorder(new HRBorder(colors.getTitleColor()));
        _cv.add(titleLine, new GridBagConstraints(1, row, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                               new Insets(5, left.left, 5, left.right), 0, 0));
        row++;
      } else {
        Insets i = left;
        if (_value !=null) {
          JTextArea l = new JTextArea(_label);
          l.setOpaque(false);
          l.setFont(CView.fontBold);
          l.setBackground(null);
          l.setLineWrap(false);
          l.setWrapStyleWord(true);
          l.setEditable(false);
          l.setForeground(colors.getLabelColor());
          l.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
          _cv.add(l, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, i, 0, 0));
          JTextArea tc = new JTextArea(_value);
  
          tc.setOpaque(false);
          tc.setFont(CView.fontPlain);
          tc.setBackground(null);
          tc.setForeground(colors.getValueColor());
          // Detail values wrap at word boundaries, which works because CScrollView tracks the
          // viewport width.
          tc.setLineWrap(true);
          tc.setWrapStyleWord(true);
          tc.setEditable(false);
          _cv.add(tc, new GridBagConstraints(1, row, 1, 1, 0.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, i, 0, 0));
          row++;
        } else {
          JPanel ph = new JPanel();
          ph.setOpaque(false);
          // The spacer spans both columns and still consumes one row.
          _cv.add(ph, new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, i, 0, 0));
          row++;
        }
      }
    }
  }
  
  /**
   * Image filter that multiplies each pixel's alpha by opacity/255 and keeps its RGB channels
   * unchanged.
   */
  public static class TransparencyFilter extends RGBImageFilter {
    private final float opacity;

    private TransparencyFilter(float _opacity) {
      super();
      // Opacity is stored as a fraction; for example 224 becomes about 0.878.
      opacity = _opacity / 255f;
    }

    @Override /* RGBImageFilter */
    public int filterRGB(int x, int y, int rgb) {
      int alpha = (rgb >> 24) & 0xff;
      // For example, with opacity 224 a pixel alpha of 255 becomes 224 and an alpha of 128 becomes
      // round(112.4)=112.
      alpha = Math.round(alpha * opacity);
      // Recombines the scaled alpha byte with the original red, green and blue bits.
      return (alpha << 24) | (rgb & 0x00ffffff);
    }
    
    public static ImageIcon createDimmedImage(ImageIcon _icon, int _opacity) {
      return createDimmedImage(_icon.getImage(), _opacity);
    }

    public static ImageIcon createDimmedImage(Image _icon, int _opacity) {
      // The filter is applied through a FilteredImageSource, so the toolkit produces the dimmed
      // pixels when the image is loaded rather than here.
      ImageProducer prod = new FilteredImageSource(_icon.getSource(), new TransparencyFilter(_opacity));
      return new ImageIcon(Toolkit.getDefaultToolkit().createImage(prod));
    }
  }
}
