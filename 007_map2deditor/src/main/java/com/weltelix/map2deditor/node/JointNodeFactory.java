/*
 * Builds the child nodes of one entity, one per joint, and rebuilds them when a "joints" change
 * event arrives. The node class is picked by testing the joint against DistanceJoint, WeldJoint,
 * RevoluteJoint, PrismaticJoint and AssociationJoint in that order. Every joint node is a leaf. A
 * joint joins two entities, so the same joint gets a node under each one, and JointProxy records
 * which node belongs to which entity.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.entitydata.AssociationJoint;
import com.weltelix.entitydata.DistanceJoint;
import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.Joint;
import com.weltelix.entitydata.PrismaticJoint;
import com.weltelix.entitydata.RevoluteJoint;
import com.weltelix.entitydata.WeldJoint;
import com.weltelix.map2deditor.model.JointProxy;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;

public class JointNodeFactory extends ChildFactory<Joint> implements PropertyChangeListener {
    
    private final Entity parent;
    
    public JointNodeFactory(Entity parent) {
        this.parent = parent;
    }

    @Override
    protected boolean createKeys(List<Joint> list) {
        list.addAll(parent.getJoints());
        return true;
    }

    @Override
    protected Node createNodeForKey(Joint key) {
        JointNode result = null;
        try {
            // The first instanceof match wins; a joint of any type not listed leaves result null.
            if(key instanceof DistanceJoint) {
                result = new DistanceJointNode(key, Children.LEAF);
            }
            else if(key instanceof WeldJoint) {
                result = new WeldJointNode(key, Children.LEAF);
            }
            else if(key instanceof RevoluteJoint) {
                result = new RevoluteJointNode(key, Children.LEAF);
            }
            else if(key instanceof PrismaticJoint) {
                result = new PrismaticJointNode(key, Children.LEAF);
            }
            else if(key instanceof AssociationJoint) {
                result = new AssociationJointNode(key, Children.LEAF);
            }
            
            // Only a created node is registered as a listener and recorded on the proxy; for an
            // unmatched type the method returns null.
            if(result != null) {
                key.addWeakPropertyChangeListener(result, false);
                ((JointProxy) key).setNode(parent, result);
            }
        } catch (IntrospectionException ex) {
            Exceptions.printStackTrace(ex);
        }
        return result;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any other property change on the entity leaves the joint children unchanged.
        if(evt.getPropertyName().equals("joints")) {
            refresh(true);
        }
    }
    
}
