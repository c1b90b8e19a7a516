/*
 * Holds a weld joint's data together with the editor renderable that draws it and the tree node
 * kept for each joined entity. Casts in setJointRenderable require a WeldJointRenderable.
 */
package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.WeldJoint;
import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.node.JointNode;

import java.util.HashMap;

public class WeldJointProxy extends WeldJoint implements JointProxy {

	private WeldJointRenderable weldJointRenderable = null;
	/**
	 * One node per entity; getNode returns null for an entity that has no node set yet.
	 */
	private HashMap<Entity, JointNode> nodeMap = new HashMap<Entity, JointNode>();

	/** Default Constructor */
	public WeldJointProxy() {
		super();
	}
	
	/** Constructor. */
	public WeldJointProxy(final String name) {
		super(name);
	}

	/** Copy Constructor. */
	public WeldJointProxy(WeldJointProxy rhs) {
		// Only the WeldJoint data is passed on; the copy starts with no renderable and an empty
		// node map.
		super(rhs);
	}
	
	@Override
	public EditableEntity getJointRenderable() {
		return this.weldJointRenderable;
	}

	@Override
	public EditableEntity getJointAnchorRenderable(EntityRenderable entityRenderable) {
		// The same renderable is returned whichever entity is asked about.
		return this.weldJointRenderable;
	}

	@Override
	public void setJointRenderable(JointRenderable jointRenderable) {
		this.weldJointRenderable = (WeldJointRenderable)jointRenderable;
	}

	@Override
	public JointNode getNode(Entity entity) {
		return this.nodeMap.get(entity);
	}

	@Override
	public void setNode(Entity entity, JointNode node) {
		this.nodeMap.put(entity, node);
	}
}
