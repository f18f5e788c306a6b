package de.dalrefen.ecard.client.gui.view.component.table.processfile;

import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.ViewableProcessFile;
import de.dalrefen.ecard.client.model.error.SignerException;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Maus- und Tastatur-Listener, der auf Klicks und Tastendruck in der
 * Tabelle reagiert (per Selektion einzelner Zellen) und dementsprechend
 * Aktionen durchführt.
 */
public class ViewProcessFileTableListener implements MouseListener, KeyListener {

  /**
   * True, wenn die Datei geöffnet wurde.
   */
  private boolean shown;


  /**
   * {@link JTable}, an der der Listener registriert ist und in der
   * das Ereignis passiert ist.
   */
  private JTable table;

  private de.dalrefen.ecard.client.control.process.impl.Process process;

  /**
   * @param process Identifikator für den Prozess
   **/
  public ViewProcessFileTableListener(de.dalrefen.ecard.client.control.process.impl.Process process) {
    this.process = process;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    // Es muss sich um ein JTable handeln, aus dessen Model die Dateinamen
    // ausgelesen werden sollen
    if (e == null) return;
    if (! (e.getSource() instanceof JTable)) return;
    if (! (((JTable) e.getSource()).getModel() instanceof DefaultTableModel)) return;
    table = ((JTable) e.getSource());

    ViewFilesAction viewFilesAction = null;

    // Spalte und Zeile selektieren
    int column = table.columnAtPoint(e.getPoint());
    int row = table.rowAtPoint(e.getPoint());
    // no row at this place, e.g. below the last one
    if (row < 0) return;
    // File der angeklickten Zeile ausfindig machen
    ViewableProcessFile result = ((ProcessFileTableModelI) table.getModel()).getProcessFileAt(row);

    // For Swing mouse events isMetaDown is true for the right button. That path never runs a view
    // action.
    if (e.isMetaDown()) {
      JPopupMenu popUpMenu = Document.getInstance().getProcessFactory().getProcess(process.getProcessName())
          .getPopUpMenu(table, result.getFile());
      if (popUpMenu != null) {
        // The clicked row is selected before the menu opens so that the selection matches the row
        // the menu belongs to.
        table.getSelectionModel().setSelectionInterval(row, row);
        popUpMenu.show(table, e.getPoint().x, e.getPoint().y);
        // Anzeige-Action soll nach diesem Klick nicht ausgeführt werden
      }

    } else {
      // Erster Klick auf ein Symbol soll bspw. zu ViewKeyProvider führen
      if (e.getClickCount() == 1 && table.getColumnClass(column).equals(ViewFilesAction.class)) {
        // A double click delivers a count-1 event first, so the cell's own action runs once. The
        // count-2 event then matches nothing in this column.
        viewFilesAction = (ViewFilesAction) table.getValueAt(row, column);
      }
      // Wenn auf den Dateinamen doppelt geklickt wird
      if (e.getClickCount() == 2 && table.getColumnClass(column).equals(File.class)) {
        // In the file column the count-1 event of a double click does nothing, so the row's files
        // are opened only once, by this new action.
        viewFilesAction = new ViewFilesAction(result);
      }
    }

    // no action at this place
    if (viewFilesAction == null) {
      return;
    }

    // Versuch, die neue Action (View Key Provider oder Show File) durchzuführen
    shown = showFiles(viewFilesAction);
    // Wenn erfolgreich, .seen setzen
    if (shown) {
      // Only a successful show marks the row seen. A failed or cancelled view leaves it unchanged.
      refreshTable(row);
    }
  }

  /**
   * The show action runs synchronously with a null event. Its outcome is read from the passed
   * action afterwards, so the action must record it before returning.
   */
  private boolean showFiles(ViewFilesAction viewfiles) {

    Document.getInstance()
    .getActionFactory()
    .createShowFileAction(viewfiles)
    .actionPerformed(null);

    return viewfiles.isShowSuccess();

  }

  /**
   * Refreshed die Tabelle und setzt .seen-Status
   *
   * @param row int, selektierte Zeile
   */
  public void refreshTable(int row) {
    ProcessFileTableModelI model =
        ((ProcessFileTableModelI) table.getModel());

    ViewableProcessFile file = model.getProcessFileAt(row);

    try {
      file.setSeen(true);
    } catch (SignerException e) {
      Document.getInstance().reportError(e, false);
    }

    // Re-rendering zeichnet die JTable neu (View wird aktualisiert)
    table.revalidate();
    table.repaint();

  }

  @Override
  public void mouseEntered(MouseEvent evt) {

  }

  @Override
  public void mouseExited(MouseEvent e) {

  }

  @Override
  public void mousePressed(MouseEvent e) {
    //ignore
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    //ignore
  }

  @Override
  public void keyPressed(KeyEvent e) {
    if (e == null) return;
    if (! (e.getSource() instanceof JTable)) return;
    // Enter and Space open the selected row. The table is stored first because refreshTable reads
    // it.
    int keyCode = e.getKeyCode();
    if (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_SPACE) {
      table = (JTable) e.getSource();
      showSelectedFile();
    }
  }

  /**
   * Liest den Dateinamen aus der selektierten Zeile aus und versucht,
   * die Datei zu öffnen (mit dem dranhängenden key-ListIcon Menu oder
   * direkt über den System-default-Viewer).
   */
  private void showSelectedFile() {
    if (table == null) return;
    if (! (table.getModel() instanceof DefaultTableModel)) return;
    int row = table.getSelectedRow();
    // getSelectedRow gives -1 with no selection and the first selected index with several, so at
    // most one row is opened.
    if (row > -1) {
      // File der selektierten Zeile ausfindig machen und im Viewer öffnen
      ViewableProcessFile result = ((ProcessFileTableModelI) table.getModel()).getProcessFileAt(row);
      ViewFilesAction viewFilesAction = new ViewFilesAction(result);
      // Versuch, die neue Action (View Key Provider oder Show File) durchzuführen
      shown = showFiles(viewFilesAction);
      // Wenn erfolgreich, .seen setzen
      if (shown) {
        refreshTable(row);
      }
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {

  }

  @Override
  public void keyTyped(KeyEvent e) {

  }

}
