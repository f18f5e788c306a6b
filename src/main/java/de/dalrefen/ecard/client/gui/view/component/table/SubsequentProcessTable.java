/*
 * Shows subsequent processes in a two-column table whose columns cannot be reordered, with every
 * cell holding a process object drawn by SubsequentProcessRenderer. setData loads a list and skips
 * two process kinds, and getSelectedData maps the selected rows back to process objects.
 */
package de.dalrefen.ecard.client.gui.view.component.table;

import de.dalrefen.ecard.client.gui.view.component.table.renderer.SubsequentProcessRenderer;
import de.dalrefen.ecard.client.model.JDICSubsequentProcess;
import de.dalrefen.ecard.client.model.ProcessSubsequentProcess;
import de.dalrefen.ecard.client.model.SubsequentProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.JTableHeader;

public class SubsequentProcessTable extends JTableWithFTKeys {

    private static final long serialVersionUID = 1L;

    private SubsequentProcessTableModel model;

    public SubsequentProcessTable(){
        super();
        model = new SubsequentProcessTableModel();
        this.setModel( model );

        // This renderer matches every column, since the model reports SubsequentProcess as the
        // class of each one.
        this.setDefaultRenderer( SubsequentProcess.class, new SubsequentProcessRenderer() );

        JTableHeader header = this.getTableHeader();
        header.setReorderingAllowed( false );
        header.setResizingAllowed( true );
        this.setShowGrid( true );
    }

    /**
     * set a list of subsequentProcesses to the model
     *
     * @param subsequentProcesses
     *
     */
    public void setData(final List<SubsequentProcess> subsequentProcesses){

        // Rows are allocated for the whole list and trimmed afterwards; for example, 5 processes
        // of which 2 are skipped give a 5 by 2 array copied down to 3 rows.
        Object[][] objects = new Object[subsequentProcesses.size()][2];
        int i = 0;
        for( final SubsequentProcess sp : subsequentProcesses ){
            if( (sp instanceof JDICSubsequentProcess) || (sp instanceof ProcessSubsequentProcess) ){
                continue;
            }
            // The same object goes into both columns, leaving what each column shows to the
            // renderer.
            objects[i][0] = sp;
            objects[i][1] = sp;
            i++;
        }

        // drop the unused rows left by skipped processes
        model.setData( Arrays.copyOf( objects, i ) );
    }

    /**
     * get a list of SubsequentProcess
     *
     * @return list
     */

    public List<SubsequentProcess> getSelectedData(){
        List<SubsequentProcess> toRemove = new ArrayList<>();

        // An empty selection yields an empty list; each selected row index is looked up in column
        // 0 of the model.
        int[] selectedRows = getSelectedRows();
        for( int row : selectedRows ){
            SubsequentProcess sp = (SubsequentProcess)model.getValueAt( row, 0 );
            toRemove.add( sp );
        }
        return toRemove;
    }
}
