package com.weltelix.map2deditor.node;

import com.weltelix.map2ddata.Camera;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.model.CameraProxy;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

/**
 * Builds one CameraNode per camera of the map. The tree is rebuilt when the map reports a
 * "cameras" change.
 */
public class CameraNodeFactory extends ChildFactory<Camera> implements PropertyChangeListener {

    private final Map2D parent;

    public CameraNodeFactory(Map2D parent) {
        this.parent = parent;
    }

    @Override
    protected boolean createKeys(List<Camera> list) {
        // Keys are the map's cameras in their current order; returning true tells the factory the
        // list is complete after this one call.
        list.addAll(parent.getCameras());
        return true;
    }

    @Override
    protected Node createNodeForKey(Camera key) {
        CameraNode result = null;
        try {
            result = new CameraNode(key, Children.LEAF);
            key.addWeakPropertyChangeListener(result, false);
            // The proxy finds its map through this node, so it only counts as the active camera
            // once the node exists.
            ((CameraProxy) key).setNode(result);
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
        }
        // Null when introspection fails, so that camera gets no node rather than stopping the rest
        // of the list.
        return result;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (Map2D.PROP_CAMERAS.equals(evt.getPropertyName())) {
            // Other map properties are ignored; a cameras change rebuilds the keys at once rather
            // than later.
            refresh(true);
        }
    }
}
