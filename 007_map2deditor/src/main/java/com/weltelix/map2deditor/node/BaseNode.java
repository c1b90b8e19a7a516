package com.weltelix.map2deditor.node;

import java.beans.PropertyChangeListener;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;

/**
 * Base of every node in the map tree. Each node listens to the data object it shows, so that
 * changes made elsewhere (undo, redo, the viewport) refresh its label and sheet.
 */
public abstract class BaseNode extends AbstractNode implements PropertyChangeListener {

    /**
     * Subclasses implement propertyChange and register with the objects they show.
     */
    public BaseNode(Children children) {
        super(children);
    }

}
