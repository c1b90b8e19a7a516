package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.Entity;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.node.JointNode;

/**
 * Links a joint's data to its renderable, its anchor handles and the per-entity property nodes.
 */
public interface JointProxy {

    /**
     * Retrieves the joint renderable associated with this joint proxy.
     * @return the joint renderable associated with this joint proxy
     */
    public EditableEntity getJointRenderable();

    /**
     * Retrieves the joint anchor renderable for the supplied entity
     * renderable.
     * @param entity the entity renderable to retrieve the joint anchor
     *        renderable for
     * @return the joint anchor renderable for the supplied entity
     *         renderable or null for none
     */
    public EditableEntity getJointAnchorRenderable(EntityRenderable entity);

    /**
     * Sets the joint renderable associated with this joint proxy.
     * @param jointRenderable the joint renderable to set
     */
    public void setJointRenderable(JointRenderable jointRenderable);

    /**
     * Retrieves the node associated with this proxy layout.
     * @param entity the entity for which the node applies to when the properties
     *        are associated
     * @return the node associated with this proxy layout
     */
    public JointNode getNode(Entity entity);

    /**
     * Stores the node associated with this proxy layout.
     * @param entity the entity the node applies to
     * @param node the node to set
     */
    public void setNode(Entity entity, JointNode node);

}
