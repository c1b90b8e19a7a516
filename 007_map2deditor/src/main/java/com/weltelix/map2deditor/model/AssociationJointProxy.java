/*
 * Extends the data model's association joint with editor links: one renderable shared by the joint
 * and both of its anchors, and one node per entity kept in a map. The renderable and the nodes
 * start empty and are filled in through the setters.
 */
package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.AssociationJoint;
import com.weltelix.entitydata.Entity;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.node.JointNode;

import java.util.HashMap;

public class AssociationJointProxy extends AssociationJoint implements JointProxy {
    private AssociationJointRenderable associationJointRenderable = null;
    /**
     * Keyed by entity so each end of the joint has its own node; setting a node for a key that is
     * already present replaces the old one.
     */
    private HashMap<Entity,JointNode> nodeMap = new HashMap<Entity,JointNode>();
    
    public AssociationJointProxy() {
    }
    public AssociationJointProxy(String name) {
        super(name);
    }
    /**
     * The copy starts with no renderable and an empty node map, because these fields are not taken
     * from rhs.
     */
    public AssociationJointProxy(AssociationJointProxy rhs) {
        super(rhs);
    }
        
    @Override
    public EditableEntity getJointRenderable() {
        return associationJointRenderable;
    }
    
    @Override
    public EditableEntity getJointAnchorRenderable(EntityRenderable entityRenderable) {
        // Both anchors resolve to the same renderable, whatever entity renderable is passed.
        return associationJointRenderable;
    }
    
    @Override
    public void setJointRenderable(JointRenderable jointRenderable) {
        // The cast throws ClassCastException for any other kind of joint renderable.
        this.associationJointRenderable = (AssociationJointRenderable) jointRenderable;
    }
    @Override
    public JointNode getNode(Entity entity) {
        return nodeMap.get(entity);
    }
    @Override
    public void setNode(Entity entity, JointNode node) {
        nodeMap.put(entity, node);
    }
}
