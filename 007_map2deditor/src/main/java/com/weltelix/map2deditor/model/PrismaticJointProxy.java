package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.PrismaticJoint;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.node.JointNode;

import java.util.HashMap;

/**
 * A class that stores information about a prismatic joint used in the editor.  Extends
 * {@link PrismaticJoint} to store serializable properties and implements {@link JointProxy}
 * to manage the transient objects required by the editor.
 */
public class PrismaticJointProxy extends PrismaticJoint implements JointProxy{
    private PrismaticJointRenderable prismaticJointRenderable = null;
    /**
     * Holds one tree node per attached entity, looked up by that entity.
     */
    private HashMap<Entity, JointNode> nodeMap = new HashMap<Entity, JointNode>();

    public PrismaticJointProxy(){
        super();
    }

    public PrismaticJointProxy(String name){
        super(name);
    }

    /**
     * The copy constructor passes only the serializable joint data to the superclass; the
     * renderable and the node map start empty.
     */
    public PrismaticJointProxy(PrismaticJointProxy rhs) {
        super(rhs);
    }

    @Override
    public EditableEntity getJointRenderable() {
        return prismaticJointRenderable;
    }

    @Override
    public EditableEntity getJointAnchorRenderable(EntityRenderable entityRenderable) {
        EditableEntity ee = null;
        if(prismaticJointRenderable != null){
            ee = prismaticJointRenderable.getAnchorHandle();
        }
        return ee;
    }

    @Override
    public void setJointRenderable(JointRenderable jointRenderable) {
        // The cast throws ClassCastException if the renderable is not a PrismaticJointRenderable.
        this.prismaticJointRenderable = (PrismaticJointRenderable)jointRenderable;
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
