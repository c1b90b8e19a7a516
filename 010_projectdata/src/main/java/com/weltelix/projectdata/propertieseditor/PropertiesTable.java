/*
 * Two-column table for property names and values, backed by a PropertiesTableModel and drawn by a
 * renderer that reflects inheritance and editability. For each cell, the renderer asks the model
 * whether the row hides or comes from a parent property and sets the tooltip to match. It greys
 * out cells the model refuses to edit.
 */
package com.weltelix.projectdata.propertieseditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PropertiesTable extends JTable {
    
    static class CellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            PropertiesTableModel model = (PropertiesTableModel)table.getModel();
            
            // The renderer component is reused for every cell, so the tooltip is cleared before
            // each one.
            label.setToolTipText("");
            if (model.overridesParentProperty(row, column)) {
                label.setToolTipText("Hides parent property");
            } else if (model.inheritedProperty(row, column)) {
                label.setToolTipText("Parent property");
            }
            
            // Non-editable cells use fixed grey-and-white colours whatever the table's look.
            // Editable overriding rows get a yellow background only while they are not selected.
            if (!model.isCellEditable(row, column)) {
                if (isSelected) {
                    label.setForeground(Color.WHITE);
                    label.setBackground(Color.GRAY);
                } else {
                    label.setForeground(Color.GRAY);
                    label.setBackground(Color.WHITE);
                }
            } else if (isSelected) {
                label.setForeground(table.getSelectionForeground());
                label.setBackground(table.getSelectionBackground());
            } else {
                label.setForeground(table.getForeground());
                if (model.overridesParentProperty(row, column)) {
                    label.setBackground(Color.YELLOW);
                } else {
                    label.setBackground(table.getBackground());
                }
            }

            return label;
            
        }

    }
    
    public PropertiesTable() {
        
        super();
        
        setModel(new PropertiesTableModel(
            this,
            new Object[][]{
                    PropertiesTableModel.EMPTY_TABLE_ROW
            },
            new String[]{
                "Property Name", "Value"
            }
        ) {
            
            // Both columns report String, so the String renderer registered below draws every
            // cell.
            Class[] types = new Class[]{
                java.lang.String.class, java.lang.String.class
            };
            
            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }
            
        });
        
        // Commits an edit in progress when the table loses focus, so a typed value reaches the
        // model.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        getTableHeader().setReorderingAllowed(false);
        
        setDefaultRenderer(String.class, new CellRenderer());
        
    }

}
