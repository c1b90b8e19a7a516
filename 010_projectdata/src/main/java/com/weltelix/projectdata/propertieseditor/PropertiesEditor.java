/*
 * Supplies a property-sheet editor for a Properties value. It shows a fixed placeholder text and
 * opens a PropertiesPanel as its custom editor. The panel gets the undo manager of the
 * NodeExplorer owner window, so edits made there can be undone.
 */
package com.weltelix.projectdata.propertieseditor;

import com.weltelix.nodeexplorer.api.NodeExplorer;
import com.weltelix.projectdata.Properties;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

import org.openide.awt.UndoRedo;
import org.openide.windows.TopComponent;

public class PropertiesEditor extends PropertyEditorSupport {
    
    @Override
    public String getAsText() {
        return "...";
    }
    
    @Override
    public Component getCustomEditor() {
        NodeExplorer.instance().requestActive();
        // The manager stays null when the explorer has no owner window, and a null manager makes
        // the panel's table read-only.
        UndoRedo.Manager undoRedoManager = null;
        TopComponent owner = NodeExplorer.instance().getOwner();
        if (owner != null) {
            undoRedoManager = (UndoRedo.Manager)owner.getUndoRedo();
        }
        return new PropertiesPanel((Properties)getValue(), undoRedoManager);
    }
    
    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

}
