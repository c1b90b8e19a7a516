/*
 * Builds the child nodes of a layer, one EntityNode per entity, each with its own JointNodeFactory
 * for that entity's joints. The factory rebuilds its keys when a "entities" change event arrives.
 * Both the node and its joint factory are registered as weak listeners on the entity.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.entitydata.Entity;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2deditor.model.EntityProxy;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public class EntityNodeFactory extends ChildFactory<Entity> implements PropertyChangeListener {
    
    private final Layer parent;
            
    public EntityNodeFactory(Layer parent) {
        this.parent = parent;
    }

    @Override
    protected boolean createKeys(List<Entity> list) {
        list.addAll(parent.getEntities());
        return true;
    }

    @Override
    protected Node createNodeForKey(Entity key) {
        EntityNode result = null;
        try {
            JointNodeFactory childFactory = new JointNodeFactory(key);
            // Registered so that a "joints" change on this entity refreshes the joint children.
            key.addWeakPropertyChangeListener(childFactory, false);
            result = new EntityNode(key, Children.create(childFactory, false));
            key.addWeakPropertyChangeListener(result, false);
            ((EntityProxy) key).setNode(result);
        } catch (IntrospectionException ex) {
            // A failed node construction is printed, and null is returned for that key.
            Exceptions.printStackTrace(ex);
        }
        return result;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("entities")) {
            refresh(true);
        }
    }
   
}
