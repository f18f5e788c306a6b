/*
 * Table model for SubsequentProcessTable with two localized column headers; every column reports
 * SubsequentProcess as its class, and getValueAt never returns null.
 */
package de.dalrefen.ecard.client.gui.view.component.table;

import de.dalrefen.ecard.client.Messages;
import de.dalrefen.ecard.client.model.SubsequentProcess;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class SubsequentProcessTableModel extends DefaultTableModel implements TableModel {

    private static final long serialVersionUID = 1L;

    private String columns[];

    public SubsequentProcessTableModel(){
        super();
        createColumns();
        setColumnIdentifiers(columns);
    }


    @Override
    public Object getValueAt( int row, int column ) {
        Object result = null;

        // Reads the row vector directly; a null cell falls back to the inherited lookup and then
        // to an empty string, so renderers never receive null.
        Vector<?> v = (Vector<?>)getDataVector().get( row );
        result = v.get( column );
        if (result == null) {
            // für den Fall, wenn DefaultTableModel.setDataVector verwendet wird
            result = super.getValueAt(row, column);
        }
        if (result == null){
            result = "";
        }
        return result;
    }

    @Override
    public Class<?> getColumnClass( int columnIndex ) {
        // One class for all columns, so a single default renderer handles every cell.
        return SubsequentProcess.class;
    }

    private void createColumns(){
        columns = new String[] {"","" };
        columns[0] = Messages.getString( "config.dialog.subsequentprocess.list.header0" );
        columns[1] = Messages.getString( "config.dialog.subsequentprocess.list.header1" );
    }

    /**
     * Replaces all rows and reapplies the header texts built by createColumns; each row needs two
     * entries.
     */
    public void setData(Object[][] objects){
        super.setDataVector(objects,columns);
    }

    @Override
    public Vector getDataVector() {
        return super.getDataVector();
    }
}
