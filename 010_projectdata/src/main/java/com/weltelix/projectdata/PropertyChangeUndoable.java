/*
 * Single undo step that records one or more property changes on a PropertyContainer and replays
 * them through setProperty. undo applies the old values in reverse order and redo applies the new
 * values in recorded order. This means a name changed twice returns to its first value. The super
 * calls enforce the undo and redo state of AbstractUndoableEdit and throw when the step cannot be
 * undone or redone.
 */
package com.weltelix.projectdata;

import java.util.ArrayList;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class PropertyChangeUndoable extends AbstractUndoableEdit {
    
    private final PropertyContainer propertyContainer;
    private final ArrayList<String> attrNameList = new ArrayList<>();
    private final ArrayList<Object> oldValueList = new ArrayList<>();
    private final ArrayList<Object> newValueList = new ArrayList<>();
    
    public PropertyChangeUndoable(PropertyContainer propertyContainer) {
        this.propertyContainer = propertyContainer;
    }

    public PropertyChangeUndoable(PropertyContainer propertyContainer, String attrName, Object oldValue, Object newValue) {
        this.propertyContainer = propertyContainer;
        add(attrName, oldValue, newValue);
    }
    
    public void add(String attrName, Object oldValue, Object newValue) {
        attrNameList.add(attrName);
        oldValueList.add(oldValue);
        newValueList.add(newValue);
    }
    
    @Override
    public void undo() throws CannotUndoException
    {
        super.undo();
        // Reverse order matters when the same name was recorded more than once; with Base or
        // Properties, a null old value removes the key.
        for(int i = attrNameList.size() - 1 ; i >= 0 ; i--) {
            propertyContainer.setProperty(attrNameList.get(i), oldValueList.get(i));
        }
    }
    
    @Override
    public void redo() throws CannotRedoException
    {
        super.redo();
        for(int i = 0 ; i < attrNameList.size() ; i++) {
            propertyContainer.setProperty(attrNameList.get(i), newValueList.get(i));
        }
    }
}
