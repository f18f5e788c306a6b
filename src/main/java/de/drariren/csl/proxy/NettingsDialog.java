/*
 * Shows a modal dialog that asks for a user name and password for a proxy or, if isProxy is false,
 * for a server, with host, port and URL filled into hint text from a resource bundle. init stacks
 * three rows (the hint, the two input fields, and the OK/Cancel buttons) and then prepareFrame
 * packs and centres the window. Document listeners on both fields call checkOK, so OK is enabled
 * only while both fields hold text. OK, Cancel, Escape and the window close button all end in
 * closeDialog, which stores the result code that getResult returns next to the entered user and
 * password.
 */
package de.drariren.csl.proxy;

import de.dalrefen.ecard.client.gui.GUIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettingsDialog extends JDialog
{

  private static final Logger log = LoggerFactory.getLogger(NettingsDialog.class);
  private static final long serialVersionUID = 1L;
  /**
   * The bundle is looked up by this class's full name, so a missing bundle or key throws
   * MissingResourceException while the dialog is built.
   */
  private static final ResourceBundle res = ResourceBundle.getBundle(NettingsDialog.class.getName());
  private static final Insets ZERO = new Insets(0, 0, 0, 0);
  private static final Insets NORM = new Insets(12, 12, 12, 12);

  /**
   * Labels use LEFT and fields use RIGHT, so each side adds 6 pixels and a label sits 12 pixels
   * from its field, the same gap as the outer NORM margin.
   */
  private static final Insets RIGHT = new Insets(12, 6, 12, 12);
  private static final Insets LEFT = new Insets(12, 12, 12, 6);

  /**
   * Starts as CANCEL_OPTION, so every way of closing except the OK button reports cancel.
   */
  private int result = JOptionPane.CANCEL_OPTION;

  private JButton ok;
  private JTextField userName;
  private JPasswordField password;

  public NettingsDialog(String host, int port, URL url, boolean isProxy)
  {
    // With a null owner frame, Swing gives the dialog its shared hidden owner frame, and
    // prepareFrame relies on that when it casts getParent() to Window.
    super((JFrame) null, true);

    log.trace("Proxy - {} - {}:{} - {}", isProxy, host, port, url);

    init(host, port, url, isProxy);

    setResizable(false);
    // Runs after init, so this icon replaces the icons that prepareFrame copied from the parent
    // window.
    setIconImage(new ImageIcon(NettingsDialog.class.getResource("/resources/boreum_24.png")).getImage());
    GUIUtils.setSignerThemeInUIManager();
  }

  public NettingsDialog(String host, int port, URL url)
  {
    // The three-argument form always uses the proxy wording in the hint.
    this(host, port, url, true);
    log.trace("Proxy {}:{} - {}", host, port, url);
  }

  private void init(final String host, final int port, final URL url, final boolean isProxy)
  {
    {
      log.trace("");
      final JComponent contentPane = (JComponent) getContentPane();
      contentPane.setBackground(Color.WHITE);
      contentPane.setLayout(new GridBagLayout());
      contentPane.setBorder(new ButtonBorder());

      // y is the grid row; each panel gets weightx 1.0 and HORIZONTAL fill, so all three rows
      // stretch to the width of the widest one.
      int y = 0;

      JComponent p = prepareDescriptionView(host, port, url, isProxy);
      contentPane.add(p, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.HORIZONTAL, ZERO, 0, 0));

      p = prepareInputView();
      y++;
      contentPane.add(p, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.HORIZONTAL, ZERO, 0, 0));

      p = prepareOperationsView();
      y++;
      contentPane.add(p, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.HORIZONTAL, ZERO, 0, 0));

      prepareFrame();
      userName.requestFocusInWindow();
    }

  }

  private JComponent prepareDescriptionView(final String host, final int port, final URL url,
      final boolean isProxy)
  {
    JPanel p = new JPanel(new GridBagLayout());
    p.setBackground(Color.WHITE);

    StringBuilder sb = new StringBuilder();

    String s = res.getString("hint.general");

    // The Proxy/proxy words are swapped before HOST, PORT and URL are filled in, so a host name or
    // URL that contains "proxy" is left as given.
    if (!isProxy)
    {
      s = s.replace("Proxy", "Server").replace("proxy", "server");
    }

    s = s.replace("HOST", host);
    s = s.replace("PORT", Integer.toString(port));
    s = s.replace("URL", url.toString());

    sb.append(s);

    final JTextPane l = new JTextPane();
    l.setText(sb.toString());
    l.setOpaque(false);
    l.setEditable(false);

    p.add(l, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, NORM, 0, 0));

    return p;
  }

  private JComponent prepareInputView()
  {
    JPanel p = new JPanel(new GridBagLayout());
    p.setBackground(Color.WHITE);

    int y = 0;

    JLabel l = new JLabel(res.getString("userName.label"));
    // Labels sit in column 0 anchored EAST so they line up right against the fields in column 1.
    p.add(l, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, LEFT, 0, 0));
    userName = new JTextField();
    {
      // Insert and remove cover every text edit; changedUpdate only reports attribute changes,
      // which do not change the length that checkOK tests.
      final DocumentListener userNameDL = new DocumentListener()
      {

        public @Override
        void removeUpdate(DocumentEvent e)
        {
          userNameChanged();
        }

        public @Override
        void insertUpdate(DocumentEvent e)
        {
          userNameChanged();
        }

        public @Override
        void changedUpdate(DocumentEvent e)
        {
        }
      };
      userName.getDocument().addDocumentListener(userNameDL);
    }
    // With fill NONE the field keeps the preferred width of 25 columns and does not stretch.
    userName.setColumns(25);
    p.add(userName, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, RIGHT, 0, 0));

    l = new JLabel(res.getString("password.label"));
    y++;
    p.add(l, new GridBagConstraints(0, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, LEFT, 0, 0));
    password = new JPasswordField();
    {
      final DocumentListener passwordDL = new DocumentListener()
      {

        public @Override
        void removeUpdate(DocumentEvent e)
        {
          passwordChanged();
        }

        public @Override
        void insertUpdate(DocumentEvent e)
        {
          passwordChanged();
        }

        public @Override
        void changedUpdate(DocumentEvent e)
        {
        }
      };
      password.getDocument().addDocumentListener(passwordDL);
    }
    password.setColumns(25);
    p.add(password, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, RIGHT, 0, 0));

    return p;
  }

  /**
   * Reads only the document lengths, so the password text is never read out here. ok must already
   * exist, which holds because the listeners fire only on edits made after prepareOperationsView
   * has run.
   */
  private void checkOK()
  {
    boolean b = (userName.getDocument().getLength() > 0);
    b = b && (password.getDocument().getLength() > 0);
    ok.setEnabled(b);
  }

  /**
   * Subclasses may override this, but unless they still call checkOK the OK button no longer
   * follows the field contents.
   */
  protected void passwordChanged()
  {
    checkOK();
  }

  protected void userNameChanged()
  {
    checkOK();
  }

  private JComponent prepareOperationsView()
  {

    final JPanel operations = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
    operations.setBackground(Color.WHITE);
    ok = new JButton(res.getString("button.ok.label"));
    ok.setDefaultCapable(true);
    ok.setOpaque(false);
    // Disabled at first because both fields start empty; checkOK is the only place that changes
    // this.
    ok.setEnabled(false);
    ok.addActionListener((ActionEvent buttonEvent) -> {
      closeDialog(JOptionPane.YES_OPTION);
    });
    operations.add(ok);

    final JButton cancel = new JButton(res.getString("button.cancel.label"));
    cancel.setDefaultCapable(false);
    cancel.setOpaque(false);
    cancel.addActionListener((ActionEvent cancelEvent) -> {
      closeDialog(JOptionPane.CANCEL_OPTION);
    });
    operations.add(cancel);

    return operations;
  }

  private void prepareFrame()
  {
    // With the null owner from the constructor, getParent() is Swing's shared owner frame.
    setIconImages(((Window) getParent()).getIconImages());
    setTitle(res.getString("dialog.title"));
    // Closing is handled by the window listener below, so the close button sets the result through
    // closeDialog like Cancel does.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    // WHEN_IN_FOCUSED_WINDOW lets Escape cancel whichever field has focus.
    getRootPane().registerKeyboardAction((ActionEvent ae) -> {
      closeDialog(JOptionPane.CANCEL_OPTION);
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);

    addWindowListener(new WindowAdapter()
    {
      public @Override
      void windowClosing(WindowEvent we)
      {
        closeDialog(JOptionPane.CANCEL_OPTION);
      }
    });
    // pack must come after all rows are added and before setLocationRelativeTo, which needs the
    // final size to centre the dialog.
    pack();

    setLocationRelativeTo(getParent());

    // Enter presses OK through the root pane, but a disabled default button does not fire, so
    // Enter does nothing until both fields are filled.
    getRootPane().setDefaultButton(ok);
    getRootPane().setBackground(Color.WHITE);
    setModal(true);
  }

  /**
   * The result is stored before hiding, so it is already set when a modal setVisible(true) call
   * returns.
   */
  protected void closeDialog(int r)
  {
    result = r;
    setVisible(false);
    dispose();
  }

  public int getResult()
  {
    return result;
  }

  public String getUser()
  {
    return userName.getText();
  }

  public char[] getPassword()
  {
    return password.getPassword();
  }

  /**
   * Its insets are 12 on three sides and 13 at the bottom. paintBorder fills the whole rectangle
   * with a vertical gradient and then draws a one-pixel line on the last row (y + h - 1), inside
   * that 13-pixel bottom inset.
   */
  public static class ButtonBorder implements Border
  {

    public Insets getBorderInsets(Component c)
    {
      return new Insets(12, 12, 13, 12);
    }

    public boolean isBorderOpaque()
    {
      return true;
    }

    public void paintBorder(Component c, Graphics graph, int x, int y, int w, int h)
    {
      final Graphics2D g = (Graphics2D) graph;
      g.setPaint(new GradientPaint(x, y, Color.WHITE, x, (float) y + h, Color.WHITE));
      g.fillRect(x, y, w, h);

      g.setColor(Color.WHITE);
      g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

  }
}
