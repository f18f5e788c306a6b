/*
 * Gives keyboard users a starting row: whenever the table holds focus with rows present and
 * nothing selected, row 0 is selected, both when focus arrives and when the model changes while
 * the table is focused.
 */
package de.dalrefen.ecard.client.gui.view.component.table;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Enabled Table to work with FocusTraversalKeys
 **/
public class JTableWithFTKeys extends JTable implements FocusListener, TableModelListener {

    private static final long serialVersionUID = 459021942936564345L;


    /**
     * Returns a table ready to work with focus traversal keys
     *
     */
    public JTableWithFTKeys()  {
        super();
        setFocusable( true );
        addFocusListener( this );
    }

    @Override
    public void focusGained(FocusEvent e) {
        // For example, focus entering a 3-row table with no selection selects row 0, while an
        // empty table is left alone.
        if( dataModel.getRowCount() > 0 && getSelectionModel().getMinSelectionIndex() == -1 ){
            getSelectionModel().setSelectionInterval( 0, 0 );
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
    }


    @Override
    public void tableChanged( TableModelEvent e ) {
        // super.tableChanged runs first, so the row count and selection already reflect the
        // changed model.
        super.tableChanged( e );
        if( isFocusOwner() && getModel().getRowCount() > 0 && getSelectionModel().getMinSelectionIndex() == -1 ){
            getSelectionModel().setSelectionInterval( 0, 0 );
        }
    }
}
