/*
 * Wraps a PropertiesTable in a scroll pane that fills the panel, and loads a Properties object
 * into the table's model when one is given. Passing an undo manager makes the table editable with
 * undo. The one-argument constructor passes null, which leaves the table read-only once a
 * Properties object is set.
 */
package com.weltelix.projectdata.propertieseditor;

import com.weltelix.projectdata.Properties;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.openide.awt.UndoRedo;

public class PropertiesPanel extends JPanel {
    
    private JScrollPane jScrollPane1;
    private PropertiesTable propertiesTable;
    
    /**
     * With no Properties attached, the model keeps only its initial empty row and uses the default
     * editability rule.
     */
    public PropertiesPanel() {
        initComponents();
    }
    
    public PropertiesPanel(Properties p) {
        this(p, null);
    }
    
    public PropertiesPanel(Properties p, UndoRedo.Manager undoRedoManager) {
        initComponents();
        ((PropertiesTableModel) propertiesTable.getModel()).setProperties(p, undoRedoManager);
    }
    
    public PropertiesTable getPropertiesTable() {
        return propertiesTable;
    }
    
    private void initComponents() {
        
        jScrollPane1 = new JScrollPane();
        propertiesTable = new PropertiesTable();
        propertiesTable.setCellSelectionEnabled(true);
        propertiesTable.setGridColor(Color.lightGray);
        jScrollPane1.setViewportView(propertiesTable);
        
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        
        // The scroll pane prefers 446 by 272 pixels and may grow without limit in both directions.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 446, Short.MAX_VALUE)
        );
        
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
        );
        
    }

}
