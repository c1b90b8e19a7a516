/*
 * Provides one BodyPartNode per body part of a Model2D, each with its own lazily built
 * ShapeNodeFactory children, and rebuilds all its keys on a "bodyParts" change.
 */
package com.weltelix.model2deditor.node;

import com.weltelix.model2ddata.BodyPart;
import com.weltelix.model2ddata.Model2D;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public class BodyPartNodeFactory extends ChildFactory<BodyPart> implements PropertyChangeListener {
    private final Model2D parent;
    
    public BodyPartNodeFactory(final Model2D parent) {
        this.parent = parent;
    }

    @Override
    protected boolean createKeys(final List<BodyPart> list) {
        // Keys are a snapshot of the list at refresh time.
        list.addAll(parent.getBodyParts());
        return true;
    }

    @Override
    @SuppressWarnings("UnusedAssignment")
    protected Node createNodeForKey(final BodyPart key) {
        Node result = null;
        try {
            final ShapeNodeFactory childFactory = new ShapeNodeFactory(key);
            // Weak registration means the BodyPart does not keep the factory alive.
            key.addWeakPropertyChangeListener(childFactory, false);
            result = new BodyPartNode(key, Children.create(childFactory, false));
            // The node listens so that changes mark the model modified and renames update the
            // tree.
            key.addWeakPropertyChangeListener((BodyPartNode) result, false);
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
        }
        // Null after an IntrospectionException.
        return result;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("bodyParts")) {
            refresh(true);
        }
    }
}
