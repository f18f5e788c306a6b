package de.dalrefen.ecard.client.gui.view.component.table.renderer;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.Utils;
import de.dalrefen.ecard.client.gui.IconScalingUtils;
import de.dalrefen.ecard.client.gui.MultiLineTooltips;
import de.dalrefen.ecard.client.gui.SignerTheme;
import de.dalrefen.ecard.client.gui.view.component.JComponentUtils;
import de.dalrefen.ecard.client.model.PropertyHashedFile;
import de.dalrefen.ecard.client.model.error.ErrorCode;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderer fuer einzelne Dateien.
 *
 *
 */
public class TableFileRenderer extends DefaultTableCellRenderer {

  private static final Logger log = LoggerFactory.getLogger(TableFileRenderer.class);
  
  // Generelle Parameter
  private static final long serialVersionUID = 1L;

  // Die entsprechenden Icons
  /** Icon mit gelbem Warnhinweis */
  private ImageIcon warnIcon = null;
  /** Icon mit rotem Error (falls Datei nicht existiert...) */
  private ImageIcon errorIcon = null;
  /** Icon mit rotem MouseOver Error (falls Datei nicht existiert...) */
  private ImageIcon errorRolloverIcon = null;
  private ImageIcon okIcon = null;
  private ImageIcon okRolloverIcon = null;
  
  /**
   * One renderer instance paints every cell, so text and icon are cleared first. Otherwise a cell
   * would inherit the previous cell's state. File cells also clear the tooltip, and list cells
   * overwrite it.
   */
  @Override
  public Component getTableCellRendererComponent(JTable table,
      Object value,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int column) {
	  
    // zunächst setzen wir alles auf null
    setText(null);
    setIcon(null);
    
    // Wenn es wo ein Problem gibt...
    if (row >= table.getRowCount() && column >= table.getColumnCount()) {
      // default-component für Hintergrundfarben etc. etc. usw.
      return new JLabel(value != null ? value.toString() : "");
    }
    
    
    // Neu vor Rendern alle Icons erzeugen
    this.createAllIcons(table.getRowHeight() - 2);
    
    // Es darf maximal soviel Text in der Spalte stehen, wie es die Zellenbreite hergibt
    int columnWidth = table.getColumnModel().getColumn(column).getWidth();
    int fontWidth = JComponentUtils.getFontWidth(this);
    // Integer division gives the number of characters that fit. For example, a 200-pixel column
    // with a font width of 7 allows 28 characters.
    int maxChars = columnWidth / fontWidth;
    
    // spezielle Forecolor und BG-Haendel (wird unten in Zellrenderer gesetzt und am Ende je nach Selektion/Focus behandelt)
    Color tableForeground = null;
    
    // Besonderheiten beim Rendern einer Datei...
    if (value instanceof File) {      
      // Returns red for a file that fails the checks and null otherwise. The colour is applied
      // only after the standard renderer has run, since that call sets colours too.
      tableForeground = renderFileCell(value, column, maxChars, tableForeground,
	      isSelected, hasFocus);
    } else if ( value instanceof java.util.List<?>) {
	  renderListCell(value, maxChars, isSelected, hasFocus);
    }
    
    // Standard-Renderer
    Component tableCellRendererComponent =
      super.getTableCellRendererComponent(table, value,
          isSelected, hasFocus, row, column);
	
    // spezielle Farbgebung (rot) wegen fehlender Dateien
    if (tableForeground != null) {
      /**
       * Jeweils die passende Forecolor einstellen, je nach Selektion
       * erinnert sich der JLabel nicht mehr, welche Farben eigentlich
       * erzeugt wurden
       */
      setForeground(isSelected && hasFocus ? Color.WHITE : tableForeground);
      setBackground(isSelected && hasFocus ? tableForeground : getBackground());
    }
    
    return tableCellRendererComponent;
  }

  
  /**
   * Rendert eine Liste aus Dateien.
   * 
   * @param value Liste aus Dateien
   * @param maxChars Wieviele Zeichen dieser String maximal lang sein darf
   * @param isSelected True, wenn die Zelle momentan selektiert ist
   * @param hasFocus True, wenn die Zelle momentan Fokus bekommen hat
   */
  
  private void renderListCell(Object value, int maxChars, boolean isSelected, boolean hasFocus) {
	  // The list is walked from the last element to the first, so [a, b] shows "b | a". The
	  // separator, and the tooltip newline, follow every entry except index 0.
	  StringBuilder result = new StringBuilder();
	  StringBuilder tooltiptext = new StringBuilder();
	  
	  ImageIcon icon = null;
	  ImageIcon rolloverIcon = null;
	  
	  // Werte aus der Liste auslesen
	  List<File> fileList = (List<File>) value;

	  // rueckwaerts anfangen
	  for (int i=fileList.size()-1; i >= 0; i--) {
		  String absolutePath = fileList.get(i).getAbsolutePath();
		  // Each PropertyHashedFile overwrites the icon, so the one finally shown belongs to the
		  // lowest-index such file. An unknown status keeps the icons of the previously processed
		  // file, or none. YELLOW has no rollover variant.
		  if (fileList.get(i) instanceof PropertyHashedFile) {
			  PropertyHashedFile file = (PropertyHashedFile)fileList.get(i);
			  // Icon je nach Status der Datei
			  switch (file.getHashedFileStatus()) {
			  	case RED:
			  		icon = errorIcon;
					rolloverIcon = errorRolloverIcon;
			  		break;
			  	case YELLOW:
			  		icon = warnIcon;
					rolloverIcon = warnIcon;
			  		break;
			  	case GREEN:
			  		icon = okIcon;
			  		rolloverIcon = okRolloverIcon;
			  		break;
			  	default:
			          log.trace("Hashed File Status erwartet GREEN/YELLOW/RED. IST unbekannt : {}",
			                      file.getHashedFileStatus());
			  		break;
			  }
			  setIcon( (isSelected && hasFocus) ? rolloverIcon: icon);
		  }
		  if (fileList.get(i).isDirectory()) {
			  // Directories get a trailing separator to tell them apart from files.
			  absolutePath += File.separator;
		  }
		  result.append(absolutePath);
		  tooltiptext.append(absolutePath);
		  if (i != 0) {
			  result.append(" | ");
			  tooltiptext.append("\n");
		  }
	  }
	  
	  // Hinweis, falls keine Dateien vorhanden sind
	  if (fileList.isEmpty()) {
		  // An empty list shows " -- " with the no-file tooltip and no icon.
		  result.append(" -- ");
		  tooltiptext.append(Messages.getString("table.file.nofile.tooltip"));
	  }
      
	  // ToolTip generieren
      setToolTipText(MultiLineTooltips.wrapToolTip(tooltiptext.toString(), 80));
      
	  // Cutting in the middle keeps both ends of the joined paths visible.
	  setText(JComponentUtils.cutString(result.toString(), maxChars, JComponentUtils.CutMode.MODE_MIDDLE));
  }
  
  
  
  /**
   * Rendert einen File-Eintrag
   * 
   * @param value Eintrag, in diesem Fall eine Datei
   * @param column Spaltenindex
   * @param maxChars Wieviele Zeichen dieser String maximal lang sein darf
   * @param tableForeground Vordergrundfarbe (define by method-call)
   * @param isSelected True, wenn die Zelle momentan selektiert ist.
   * @param hasFocus True, wenn die Zeile momentan Fokus hat.
   * @return passende Vordergrundfarbe oder null
   */
  
  private Color renderFileCell(Object value, int column, int maxChars,
	Color tableForeground, boolean isSelected, boolean hasFocus) {
	  File file = (File)value;
	      
	  // The tooltip is reset here because only the error branches and column 0 set one.
	  setToolTipText(null);
	      
	  // Ist PDF verschlüsselt?
	  boolean isEncrypted = Utils.isEncrypted(file);
	      
	  /**
	   * Eine Datei wird genau dann als unkritisch angesehen, wenn:
	   * <br/>Die Datei existiert,<br/>
	   * Die Datei kein Verzeichnis ist,<br/>
	   * Die Größe mehr als 0 Byte beträgt,<br/>
	   * Die Datei nicht verschlüsselt ist, während sie im Signierprozess oder in der Signaturprüfung befindlich ist.
	   */
	  boolean isEncryptedInSignProcess = isEncryptedInSignProcess(isEncrypted);
	  // The process name is read on every render. The same encrypted file is an error while
	  // signing, a warning while verifying, and gets its system icon in any other process.
	  boolean isEncryptedInValidateProcess = isEncryptedInValidateProcess(isEncrypted);
	      
	  // Diese Dateien sind in Ordnung == normales Icon wird gesetzt
	  if (maySetSystemIcon(file, isEncryptedInSignProcess, isEncryptedInValidateProcess)) {
		  // Systemsymbol der Datei setzen
	      setSystemIcon(file);
	      // sonst bleibe hier beim foregroundColor=null
	  } else {
	      // rote Schrift, wenn die Datei nicht funktioniert
	      tableForeground = SignerTheme.COLOR_RED;
	          
	      // rotes "!" setzen (oder auch rote Verkettung)
	      setIcon(isSelected && hasFocus ? errorRolloverIcon : errorIcon);
	          
	      // ToolTip mit passender Fehlermeldung
	      if (! file.exists()) {
	    	  String toolTipText = MessageFormat.format(ErrorCode.FILE_NOT_FOUND.getDescription(), file.getAbsolutePath());

	          setToolTipText(MultiLineTooltips.wrapToolTip(toolTipText, 80));
	          getAccessibleContext().setAccessibleDescription(toolTipText);
	      		  // leere Datei --> Fehlermeldung, die Datei ist leer
	      } else if (file.isFile() && file.length() == 0) {
	    	  String toolTipText = MessageFormat.format(ErrorCode.FILE_IS_EMPTY.getDescription(), file.getAbsolutePath());
	              
	          setToolTipText(MultiLineTooltips.wrapToolTip(toolTipText, 80));
	          getAccessibleContext().setAccessibleDescription(toolTipText);
	      		  // Im Falle einer verschlüsselten PDF dafür sorgen, dass das gelbe ! gesetzt wird
	      } else if (isEncryptedInSignProcess) {
	    	  String toolTipText = MessageFormat.format(ErrorCode.PDF_ENCRYPTED.getDescription(), file.getAbsolutePath());
	              
	          setToolTipText(MultiLineTooltips.wrapToolTip(toolTipText, 80));
	          getAccessibleContext().setAccessibleDescription(toolTipText);
	              
	          // An encrypted file is only a warning. It gets the yellow icon regardless of
	          // selection, and the red colour set above is cleared.
	          setIcon(warnIcon);
	          tableForeground = null;
	      		  // Zusatzhinweis, das PDF ist verschlüsselt
	      } else if (isEncryptedInValidateProcess) {
	    	  String toolTipText = MessageFormat.format(Messages.getString("table.file.validate.pdf.encrypted"), file.getAbsolutePath());
	              
	          setToolTipText(MultiLineTooltips.wrapToolTip(toolTipText, 80));
	          getAccessibleContext().setAccessibleDescription(toolTipText);
	              
	          setIcon(warnIcon);
	          tableForeground = null;
	          } else {
	    	  // Reached when the file exists, is not an empty plain file and is not flagged as
	    	  // encrypted. Since isFileOk failed, this is a directory or another entry that is not
	    	  // a plain file.
	    	  String toolTipText = MessageFormat.format(ErrorCode.SOURCE_DIR_EMPTY.getDescription(), file.getAbsolutePath());
	          
	          setToolTipText(MultiLineTooltips.wrapToolTip(toolTipText, 80));
	          getAccessibleContext().setAccessibleDescription(toolTipText);
	      }
	      
	  }
	      
  	 // Filename in der linken Spalte ausgeben
	 // ganz links, Spalte 0
	 if (column == 0) {
		 setHorizontalAlignment(JLabel.LEADING);
		 // Only column 0 shows the name. It is cut in the middle so the start and the extension
		 // stay visible.
		 setText(JComponentUtils.cutString(file.getName(), maxChars, JComponentUtils.CutMode.MODE_MIDDLE));
		 // ungueltige Kandidaten haben schon ihr Tooltip
	     if (getToolTipText() == null) {
	    	 setToolTipText(MultiLineTooltips.wrapToolTip(file.getAbsolutePath(), 80));
	     }
	 }
	      
	 return tableForeground;
  }
  
  /**
   * Prüft, ob das {@link javax.swing.JLabel} eine Datei nach ihrem
   * Systemsymbol rendern darf.
   * 
   * @param file Vom Renderer zu rendernde {@link File}.
   * @param isEncryptedInSignProcess Ist die {@link File} verschlüsselt und im Signierprozess?
   * @param isEncryptedInValidateProcess Ist die {@link File} verschlüsselt und in der Signaturprüfung?
   * @return True, wenn das {@link javax.swing.JLabel} das Systemsymbol für diese Datei rendern darf.
   */
  private boolean maySetSystemIcon(File file,
                                   boolean isEncryptedInSignProcess,
                                   boolean isEncryptedInValidateProcess) {
      return isFileOk(file) && !isEncryptedInSignProcess && !isEncryptedInValidateProcess;
  }
  
  /**
   * Lässt das {@link javax.swing.JLabel} das Systemsymbol für eine Datei rendern. Fehlerfall: es wird kein Symbol
   * gesetzt.
   * 
   * @param file Vom Renderer zu rendernde {@link File}.
   */
  private void setSystemIcon(File file) {
	  // Any exception from the system icon lookup leaves the cell without an icon instead of
	  // failing the render.
	  try {
		  setIcon(FileSystemView.getFileSystemView().getSystemIcon(file));
	  } catch (Exception fsve) {
		  setIcon(null);
	  }
  }
  
  /**
   * Erstellt alle nötigen Icons für die Dateitabelle neu und weist sie den entsprechenden Eigenschaften zu. 
   */
  private void createAllIcons(int tableRowHeight) {
	  // All icons are rebuilt on every render, sized to the row height minus 2. For example, a
	  // 24-pixel row gives 22x22 icons, so they follow row height changes.
	  errorIcon = IconScalingUtils.createMultiResIcon("table.cell.red.icon", tableRowHeight, tableRowHeight);
	  errorRolloverIcon = IconScalingUtils.createMultiResIcon("table.cell.red.rollover.icon", tableRowHeight, tableRowHeight);
	  warnIcon = IconScalingUtils.createMultiResIcon("table.verify.yellow.icon", tableRowHeight, tableRowHeight);
	  okIcon = IconScalingUtils.createMultiResIcon("table.cell.green.icon", tableRowHeight, tableRowHeight);
	  okRolloverIcon = IconScalingUtils.createMultiResIcon("table.cell.green.rollover.icon", tableRowHeight, tableRowHeight);
  }
  
  /**
   * Prüft, ob eine Datei in Ordnung ist, d.h. sie existiert, sie ist kein Verzeichnis und ihre Größe ist größer als 0.
   * 
   * @param file {@link File}, deren Status überprüft werden soll.
   * @return True, wenn die {@link File} in Ordnung ist.
   */
  boolean isFileOk(File file) {
    // Existence is tested first. A directory or a zero-length file is never ok.
    return file.exists() && !file.isDirectory() && file.length() > 0;
  }
  
  /**
   * Prüft, ob die {@link File} verschlüsselt ist und außerdem der aktuell ausgeführte Prozess der Signierprozess ist.
   * 
   * @param isEncrypted Ist die {@link File} verschlüsselt?
   * @return True, wenn die {@link File} verschlüsselt ist und im Signierprozess verwendet wird.
   */
  boolean isEncryptedInSignProcess(boolean isEncrypted) {
    // Only the process named "sign" flags encryption here. Every other process returns false.
    return "sign".equals(Utils.getActiveProcess().getName()) && isEncrypted;
  }
  
  /**
   * Prüft, ob die {@link File} verschlüsselt ist und außerdem der aktuell ausgeführte Prozess der Signaturprüfungsprozess ist.
   * 
   * @param isEncrypted Ist die {@link File} verschlüsselt?
   * @return True, wenn die {@link File} verschlüsselt ist und in der Signaturprüfung verwendet wird.
   */
  boolean isEncryptedInValidateProcess(boolean isEncrypted) {
    return "verify".equals(Utils.getActiveProcess().getName()) && isEncrypted;
  }
  
}
