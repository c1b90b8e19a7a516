package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.RevoluteJoint;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.node.JointNode;

import java.util.HashMap;

/**
 * A class that stores information about a revolute joint used in the editor.  Extends
 * {@link RevoluteJoint} to store serializable properties and implements {@link JointProxy}
 * to manage the transient objects required by the editor.
 */
public class RevoluteJointProxy extends RevoluteJoint implements JointProxy{
    /**
     * This field holds the transient renderable and is not part of the serialized RevoluteJoint
     * data.
     */
    private RevoluteJointRenderable revoluteJointRenderable = null;
    /**
     * Maps each joint entity to its editor node; put replaces any node already stored for the same
     * entity.
     */
    private HashMap<Entity, JointNode> nodeMap = new HashMap<Entity, JointNode>();

    public RevoluteJointProxy(){
        super();
    }

    public RevoluteJointProxy(String name){
        super(name);
    }

    public RevoluteJointProxy(RevoluteJointProxy revoluteJointProxy) {
        super(revoluteJointProxy);
    }

    @Override
    public EditableEntity getJointRenderable() {
        return revoluteJointRenderable;
    }

    @Override
    public EditableEntity getJointAnchorRenderable(EntityRenderable entityRenderable) {
        EditableEntity ee = null;
        if(revoluteJointRenderable != null){
            // Returns null until a renderable has been attached.
            ee = revoluteJointRenderable.getAnchorHandle();
        }
        return ee;
    }

    @Override
    public void setJointRenderable(JointRenderable jointRenderable) {
        // The cast throws ClassCastException if the renderable is not a RevoluteJointRenderable.
        this.revoluteJointRenderable = (RevoluteJointRenderable) jointRenderable;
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
