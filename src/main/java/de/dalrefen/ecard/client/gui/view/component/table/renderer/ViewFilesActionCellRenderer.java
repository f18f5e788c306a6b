package de.dalrefen.ecard.client.gui.view.component.table.renderer;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.gui.IconScalingUtils;
import de.dalrefen.ecard.client.gui.view.component.table.ViewKeyProviderAction;
import de.dalrefen.ecard.client.gui.view.component.table.action.ViewFilesAction;
import de.dalrefen.ecard.client.model.ViewableProcessFile;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Renderer fuer die ViewFilesActions (bzw. deren Zellen in der JTable).
 * 
 *
 */
public class ViewFilesActionCellRenderer extends DefaultTableCellRenderer {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
	
	/** Präfix für das Ikon */
	private static final String COMPONENT_KEY = "table.viewfile";

	/**
	 * Outside the table's row or column range the cell gets no icon and empty text. A value that
	 * is not an action also gets no icon.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Wenn es nicht dargestellt werden kann, gar kein Icon setzen
		if (table.getColumnCount() > column && table.getRowCount() > row) {
			
            // Nur ViewFilesActions und (Unter-)Klassen sollen dargestellt werden
            // (d.h. auch <? extends ViewKeyProviderAction> etc)
            if (value instanceof ViewFilesAction || value instanceof ViewKeyProviderAction) {

                // A non-editable cell is drawn disabled, which shows the dimmed icon set below.
                setEnabled(table.isCellEditable(row, column));
                setHorizontalAlignment(JLabel.CENTER);
                setText(null);
                
                // eigentlichen key-Icon hochskalieren
                int iconHeight = table.getRowHeight() - 2;
                
                // Fuer das normale Icon holen wir uns einen passenden Namen aus den Eigenschaften                
                ImageIcon icon = IconScalingUtils.createMultiResIcon(COMPONENT_KEY + ".icon", iconHeight, iconHeight);
  
                // Fuer das MouseOverIcon holen wir uns einen passenden Namen aus den Eigenschaften
                ImageIcon rolloverIcon = IconScalingUtils.createMultiResIcon(COMPONENT_KEY + ".rollover.icon", iconHeight, iconHeight);

                // skalierte Version setzen fuer disabled icon
                setDisabledIcon(IconScalingUtils.dimMultiResIcon(icon));
                // Bei Selektion mit Fokus das Rollover-Icon verwenden, falls vorhanden
                if (isSelected && hasFocus) {
                	// Falls back to the normal icon when no rollover icon is available.
                	setIcon(rolloverIcon == null ? icon : rolloverIcon);
                } else {
                	setIcon(icon);
                }
                
                /**
                 * ToolTipText fuer den Button
                 */
                String message = Messages.getString("table.viewfile.tooltip");
                // Each file name is followed by a space and null entries add nothing, e.g. a.pdf
                // and b.pdf give "a.pdf b.pdf ". An empty list switches to the no-file tooltip. A
                // ViewKeyProviderAction that is not a ViewFilesAction keeps the empty name.
                String filename = "";
                // Dateinamen der Action sammeln
                if (value instanceof ViewFilesAction) {
                    List<ViewableProcessFile> files = ((ViewFilesAction) value).getFiles();
                    
                    for (ViewableProcessFile viewableProcessFile : files) {
                        filename += (viewableProcessFile == null || viewableProcessFile.getFile() == null ? "" :
                                viewableProcessFile.getFile().getName() + " ");
                    }
                    // wenn keine Dateien vorhanden sind...
                    if (files.isEmpty()) {
                        filename = null;
                    }
                    
                }
                setToolTipText(
                        (filename == null ? Messages.getString("table.viewfile.nofile.tooltip") : MessageFormat.format(message, filename)));
                
            } else {
            	setIcon(null);
            }
    	} else {
    		setIcon(null);
    		setText("");
    	}
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

}
