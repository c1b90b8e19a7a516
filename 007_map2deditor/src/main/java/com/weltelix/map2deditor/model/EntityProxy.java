package com.weltelix.map2deditor.model;

import com.weltelix.entitydata.Entity;
import com.weltelix.map2deditor.node.EntityNode;

/**
 * <p>The entity proxy is a separation between an entity renderable and the data that it represents.
 * Think of the entity proxy as a Model in MVC, and the entity renderable as a controller/view.
 * The data proxy also facilitates the hosting of a node that the AWT/Swing UI can manipulate. */
public class EntityProxy extends Entity {

	
//--------------------------------------------------------------------------
//
//	Members
//
//--------------------------------------------------------------------------
	
	
	private transient EntityRenderable entityRenderable = null;
	/**
	 * Transient, so neither the renderable nor the node is serialized along with the entity data.
	 */
	private transient EntityNode node = null;
	
	
//--------------------------------------------------------------------------
//
//	Constructors
//
//--------------------------------------------------------------------------
	
	
	/** Basic Constructor */
	public EntityProxy() {
		super();
	}
	
	/** Basic Constructor
	 * @param name of the entity proxy */
	public EntityProxy(String name) {
		super(name);
	}

	/** Copy Constructor
	 * @param rhs the original entity proxy */
	public EntityProxy(EntityProxy rhs) {
		super(rhs);
		
		// A copy starts detached from any renderable and UI node; they must be attached again for
		// the copy.
		this.entityRenderable = null;
		this.node = null;
	}
	
	
	
//--------------------------------------------------------------------------
//
//	Methods
//
//--------------------------------------------------------------------------
	
	
	
	/**
	 * @return the entityRenderable */
	public EntityRenderable getEntityRenderable() {
		return entityRenderable;
	}


	/**
	 * @param entityRenderable the entityRenderable to set */
	public void setEntityRenderable(EntityRenderable entityRenderable) {
		this.entityRenderable = entityRenderable;
	}

	/**
	 * @return the node */
	public EntityNode getNode() {
		return node;
	}

	/**
	 * @param node the node to set */
	public void setNode(EntityNode node) {
		this.node = node;
	}


}
