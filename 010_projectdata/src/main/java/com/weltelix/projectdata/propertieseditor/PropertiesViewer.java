/*
 * Property-sheet editor that shows a placeholder text and opens a PropertiesPanel for the
 * Properties value without an undo manager. The table there is therefore read-only for a non-null
 * value.
 */
package com.weltelix.projectdata.propertieseditor;

import com.weltelix.nodeexplorer.api.NodeExplorer;
import com.weltelix.projectdata.Properties;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

public class PropertiesViewer extends PropertyEditorSupport {
    
    @Override
    public String getAsText() {
        return "...";
    }
    
    @Override
    public Component getCustomEditor() {
        NodeExplorer.instance().requestActive();
        return new PropertiesPanel((Properties)getValue());
    }
    
    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

}
