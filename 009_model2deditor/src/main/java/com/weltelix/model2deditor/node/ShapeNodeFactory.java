/*
 * Supplies one ShapeNode leaf for each shape of a single BodyPart, and rebuilds the children when
 * it receives a "shapes" property change. Each new node is registered on its shape through
 * addWeakPropertyChangeListener, so that node's handler receives changes to the shape.
 */
package com.weltelix.model2deditor.node;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Shape;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public class ShapeNodeFactory extends ChildFactory<Shape> implements PropertyChangeListener {

    private final BodyPart parent;

    public ShapeNodeFactory(BodyPart parent) {
        this.parent = parent;
    }

    @Override
    protected boolean createKeys(List<Shape> list) {
        // Copies the part's current shape list; returning true marks the key list as complete, and
        // an empty list gives no children.
        list.addAll(parent.getShapes());
        return true;
    }

    @Override
    protected Node createNodeForKey(Shape key) {
        Node result = null;
        try {
            // Shape nodes are leaves; if construction throws, null is returned and ChildFactory
            // shows no node for that key.
            result = new ShapeNode(key, Children.LEAF);
            key.addWeakPropertyChangeListener((ShapeNode) result, false);
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
        }
        return result;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("shapes")) {
            // refresh(true) recomputes the keys immediately through createKeys; events for any
            // other property are ignored.
            refresh(true);
        }
    }
}
