package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.DistanceJoint;
import com.weltelix.entitydata.Entity;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.node.JointNode;

import java.util.HashMap;

/**
 * <p>Editor proxy for a distance joint.
 * @see DistanceJoint */
public class DistanceJointProxy extends DistanceJoint implements JointProxy {
	
//--------------------------------------------------------------------------
//
//	Members
//
//--------------------------------------------------------------------------
	
	
	// the renderable that corresponds to this data object
	private DistanceJointRenderable distanceJointRenderable = null;
	// a map of entity nodes for display in the properties dialog
	private HashMap<Entity, JointNode> nodeMap = new HashMap<Entity, JointNode>();
	
	
//--------------------------------------------------------------------------
//
//	Constructors
//
//--------------------------------------------------------------------------
	
	/** Basic Constructor */
	public DistanceJointProxy() {
		super();
	}
	
	/** Name Constructor
	 * @param name of the object */
	public DistanceJointProxy(String name) {
		super(name);
	}

	/** Copy Constructor
	 * @param rhs original distance joint proxy to copy */
	public DistanceJointProxy(DistanceJointProxy rhs) {
		super(rhs);
	}

	
	
//--------------------------------------------------------------------------
//
//	JointProxy Implementation
//
//--------------------------------------------------------------------------

	public EditableEntity getJointRenderable() {
		// Returns null until setJointRenderable has been called.
		return distanceJointRenderable;
	}
	
	/**
	 * Returns null until a renderable is attached. Otherwise it defers to the renderable's
	 * getAnchorHandle.
	 */
	public EditableEntity getJointAnchorRenderable(EntityRenderable entityRenderable) {
		if(distanceJointRenderable != null) {
			return distanceJointRenderable.getAnchorHandle(entityRenderable);
		}
		return null;
	}
	
	
//--------------------------------------------------------------------------
//
//	Methods
//
//--------------------------------------------------------------------------
	

	/**
	 * @param jointRenderable the distanceJointRenderable to set */
	public void setJointRenderable(JointRenderable jointRenderable) {
		// The cast throws ClassCastException for any JointRenderable that is not a
		// DistanceJointRenderable.
		this.distanceJointRenderable = (DistanceJointRenderable)jointRenderable;
	}

	/**
	 * @return the node for the given entity */
	public JointNode getNode(final Entity entity) {
		// Returns null for an entity with no registered node. Nodes are matched by HashMap key
		// equality on the entity.
		return nodeMap.get(entity);
	}

	/**
	 * @param node the node to set */
	public void setNode(Entity entity, JointNode node) {
		// Stores one node per entity; registering a node for an entity that already has one
		// replaces the old node.
		nodeMap.put(entity, node);
	}

	
}
