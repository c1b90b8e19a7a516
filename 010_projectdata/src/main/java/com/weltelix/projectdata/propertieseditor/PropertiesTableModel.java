/*
 * Shows a Properties object and its parent chain as name/value rows kept in name order, with one
 * trailing empty row for typing a new name, and writes cell edits back to the Properties.
 * setProperties rebuilds every row and listens to the object, so outside changes rebuild the rows
 * again. Each edit passes through fireTableCellUpdated, which pauses listening, applies the
 * change, and records it in an undo edit when a manager is set. The table reference is used only
 * to move the selection after a rename.
 */
package com.weltelix.projectdata.propertieseditor;

import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.DefaultTableModel;

import org.openide.awt.UndoRedo;

public class PropertiesTableModel extends DefaultTableModel implements PropertyChangeListener {
    
    public static final Object[] EMPTY_TABLE_ROW = new Object[]{"", ""};
    
    private Properties properties = null;
    private boolean readOnly = false;
    private UndoRedo.Manager undoRedoManager = null;
    /**
     * Set during setProperties so that fireTableChanged does not append empty rows mid-rebuild.
     */
    private boolean isUpdating = false;
    private final PropertiesTable table;
    private PropertyChangeListener weakListener = null;
    
    public PropertiesTableModel(PropertiesTable table, Object[][] data, Object[] colNames) {
        super(data, colNames);
        this.table = table;
    }
    
    /**
     * Listening moves to p only when it is a different object. A null manager makes every cell
     * non-editable while a Properties object is set.
     */
    public void setProperties(Properties p, UndoRedo.Manager undoRedoManager) {
        isUpdating = true;
        if (properties != p) {
            if (properties != null) {
                properties.removePropertyChangeListener(weakListener);
            }
            properties = p;
            if (properties != null) {
                weakListener = properties.addWeakPropertyChangeListener(this, true);
            }
        }
        this.undoRedoManager = undoRedoManager;
        readOnly = undoRedoManager == null;
        dataVector.clear();
        addProperties(p);
        // Added explicitly because isUpdating keeps fireTableChanged from adding it.
        addRow(EMPTY_TABLE_ROW);
        isUpdating = false;
        fireTableStructureChanged();
    }
    
    /**
     * Visits p before its parents and skips keys that already have a row, so a child's value
     * shadows the parent's. Each new row is placed so that names stay in ascending order.
     */
    private void addProperties(Properties p) {
        if (p != null) {
            for (Map.Entry<String,String> e : p.getProperties().entrySet()) {
                int r = getRowForKey(e.getKey());
                if (r == -1) {
                    Object[] row = new Object[]{e.getKey(), e.getValue()};
                    int pos = findInsertRowPosition(e.getKey());
                    if (pos >= 0) {
                        insertRow(pos, row);
                    } else if (getRowCount() > 0 && isEmptyRow(getRowCount() - 1)) {
                        // findInsertRowPosition returns -1 when every existing name sorts before
                        // the key; the row then goes just before the trailing empty row.
                        insertRow(getRowCount() - 1, row);
                    } else {
                        addRow(row);
                    }
                }
            }
            addProperties(p.getParent());
        }
    }

    /**
     * Own read-only names are locked. A name cell is editable in the empty row, to type a new key,
     * or for a key this object holds itself. A value cell is editable for any non-empty name, so
     * an inherited value can be overridden here.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        if (properties != null) {
            if (readOnly) {
                return false;
            }
            String name = (String)getValueAt(row, 0);
            if (properties.getReadOnlyProperties().contains(name)) {
                return false;
            }
            if (column == 0) {
                return name.isEmpty() || properties.getProperties().containsKey(name);
            }
            return !name.isEmpty();
        } else {
            return super.isCellEditable(row, column);
        }
    }
    
    /**
     * Asks only the direct parent's getProperty for the row's name; the column is ignored.
     */
    public boolean inheritedProperty(int row, int column) {
        if (properties != null) {
            String name = (String)getValueAt(row, 0);
            return properties.getParent() != null && properties.getParent().getProperty(name) != null;
        } else {
            return false;
        }
    }
     
    public boolean overridesParentProperty(int row, int column) {
        if (properties != null) {
            String name = (String)getValueAt(row, 0);
            return properties.getProperties().containsKey(name) && inheritedProperty(row, column);
        } else {
            return false;
        }
    }
    
    /**
     * DefaultTableModel.setValueAt reports each edit here. Listening stops while the Properties
     * object changes, otherwise its change events would call propertyChange and rebuild the table
     * in the middle of the edit.
     */
    @Override
    public void fireTableCellUpdated(int row, int column) {
        
        super.fireTableCellUpdated(row, column);
        
        if (properties != null) {
            properties.removePropertyChangeListener(weakListener);
            PropertyChangeUndoable edit = null;
            if (undoRedoManager != null) {
                edit = new PropertyChangeUndoable(properties);
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(this, edit));
            }
            String name = (String)getValueAt(row, 0);
            String value = (String)getValueAt(row, 1);
            if (column == 0) {
                nameUpdated(row, name, value, edit);
            } else {
                setProperty(name, value, edit);
            }
            properties.addPropertyChangeListener(weakListener, true);
        }
        
    }
    
    /**
     * An empty name deletes the row. Otherwise the value is stored under the new name, and the row
     * either merges into a row with that name or moves to its sorted place.
     */
    private void nameUpdated(int row, String name, String value, PropertyChangeUndoable edit) {
        if (name.isEmpty()) {
            removeRow(row);
        } else {
            setProperty(name, value, edit);
            int existingRow = getDuplicateRowForKey(name, row);
            if (existingRow >= 0) {
                dataVector.get(existingRow).set(1, value);
                dataVector.get(row).set(0, "");
                removeRow(row);
                if (existingRow > row) {
                    // The rows after the removed one move up by one.
                    existingRow--;
                }
                // Example: renaming row 2 to the key shown in row 5 leaves that key at row 4.
                table.changeSelection(existingRow, 1, false, false);
            } else {
                removeRow(row);
                Object[] rowData = new Object[]{name, value};
                int pos = findInsertRowPosition(name);
                // Every name sorts before it, so it goes just before the trailing empty row.
                if (pos < 0) {
                    pos = getRowCount() - 1;
                }
                insertRow(pos, rowData);
                table.changeSelection(pos, 1, false, false);
            }
        }
        updateProperties(edit);
    }
    
    /**
     * Records the change in the edit only when Properties.setProperty returns true. The old value
     * is null for a key not held before.
     */
    private void setProperty(String name, String value, PropertyChangeUndoable edit) {
        if (properties != null) {
            Object oldValue = null;
            if (properties.getProperties().containsKey(name)) {
                oldValue = properties.getProperties().get(name);
            }
            if (properties.setProperty(name, value) && edit != null) {
                edit.add(name, oldValue, value);
            }
        }
    }
    
    @Override
    public void fireTableChanged(TableModelEvent e) {
        super.fireTableChanged(e);
        if (!isUpdating) {
            // keep an empty row at the end for entering new properties
            int lastRow = getRowCount() - 1;
            if (lastRow < 0 || !isEmptyRow(lastRow)) {
                addRow(EMPTY_TABLE_ROW);
            }
        }
    }
    
    /**
     * Sets to null each own key that no row shows anymore, as after a rename or a deleted row,
     * then re-adds rows for parent keys this uncovers. Example: if this object overrides parent
     * key a and its row is renamed to b, a is set to null and a row for the parent's a returns.
     */
    private void updateProperties(PropertyChangeUndoable edit) {
        if (properties != null) {
            HashMap<String,String> removed = (HashMap<String,String>)properties.getProperties().clone();
            for (Object row : dataVector) {
                removed.remove(((Vector)row).get(0));
            }
            for (String key : removed.keySet()) {
                setProperty(key, null, edit);
            }
            addProperties(properties.getParent());
        }
    }
    
    private int getRowForKey(String key) {
        for (int i = 0; i < getRowCount(); i++) {
            if (getValueAt(i, 0).equals(key)) {
                return i;
            }
        }
        return -1;
    }
    
    private int getDuplicateRowForKey(String key, int row) {
        for (int i = 0; i < getRowCount(); i++) {
            if (i != row && getValueAt(i, 0).equals(key)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns the first row whose name sorts at or after key, or -1. The trailing empty name sorts
     * before any non-empty key, so -1 means the key belongs after every named row.
     */
    private int findInsertRowPosition(String key) {
        for (int i = 0; i < getRowCount(); i++) {
            if (((String)getValueAt(i, 0)).compareTo(key) >= 0) {
                return i;
            }
        }
        return -1;
    }
    
    private boolean isEmptyRow(String name) {
        return name.equals("");
    }
    
    private boolean isEmptyRow(int r) {
        return isEmptyRow((String)getValueAt(r, 0));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        setProperties(properties, undoRedoManager);
    }
}
