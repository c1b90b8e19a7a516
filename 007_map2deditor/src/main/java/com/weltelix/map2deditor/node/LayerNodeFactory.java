/*
 * Supplies the child nodes of a map: one LayerNode per layer, in the order of the map's layer
 * list. Each layer node gets an EntityNodeFactory for its entities, and both that factory and the
 * node are attached to the layer as weak property listeners. When the factory is notified of a
 * "layers" change, it rebuilds its keys.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public class LayerNodeFactory extends ChildFactory<Layer> implements PropertyChangeListener {

    private final Map2D parent;

    public LayerNodeFactory(Map2D parent) {
        this.parent = parent;
    }

    @Override
    protected boolean createKeys(List<Layer> list) {
        // Returning true tells the platform the key list is complete in a single pass.
        list.addAll(parent.getLayers());
        return true;
    }

    @Override
    protected Node createNodeForKey(Layer key) {
        LayerNode result = null;
        try {
            EntityNodeFactory childFactory = new EntityNodeFactory(key);
            // The listeners are weak, so the layer does not keep the factory or the node alive.
            // Children.create with false builds the entity nodes synchronously.
            key.addWeakPropertyChangeListener(childFactory, false);
            result = new LayerNode(key, Children.create(childFactory, false));
            key.addWeakPropertyChangeListener(result, false);
        } catch (IntrospectionException ex) {
            // On introspection failure the error is logged and no node is returned for this layer.
            Exceptions.printStackTrace(ex);
        }

        return result;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("layers")) {
            // Only a change to the layer list triggers a refresh; true asks for the keys to be
            // recomputed immediately.
            refresh(true);
        }
    }
}
