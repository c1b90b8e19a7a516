package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.render.Renderer;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.projectdata.PropertyUtils;

import java.beans.PropertyChangeEvent;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.joints.DistanceJoint;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.openide.nodes.Node;

public class DistanceJointRenderable extends JointRenderable {

//--------------------------------------------------------------------------
//
//	Members
//
//--------------------------------------------------------------------------
	
	/** An anchor handle that monitors movement for each anchor point. */
	protected abstract static class DistanceJointAnchorHandle extends JointRenderable.AnchorHandle {

		public DistanceJointAnchorHandle(Game game, JointRenderable jointRenderable, Body anchoredBody) {
			super(game, jointRenderable, anchoredBody);
		}
		
		@Override
		public void update(double elapsedTime) {
			super.update(elapsedTime);
			
			// Only while the game is paused, the rest length is reset to the current distance
			// between the world anchors. Without this, dragging a body would let the joint pull it
			// back to the old length.
			if(getGame().isPaused()) {
				// update length after update so that this joint won't snap back to previous position
				final DistanceJoint joint = (DistanceJoint)getJointRenderable().getJoint();
				final Vec2 worldAnchorA = new Vec2();
				final Vec2 worldAnchorB = new Vec2();
				joint.getAnchorA(worldAnchorA);
				joint.getAnchorB(worldAnchorB);
				// Vec2.sub returns a new vector, so neither anchor is changed by this line.
				joint.setLength(worldAnchorA.sub(worldAnchorB).length());		
			}
		}
	}
	
	
	/** the anchor for body a */
	private final DistanceJointAnchorHandle jointAnchorHandleA;
	/** the anchor for body b */
	private final DistanceJointAnchorHandle jointAnchorHandleB;
	
	
	/** Data wrapper */
	private final DistanceJointProxy distanceJointProxy;
	/** Flag used to tell this joint not to worry about property changes to bodies until we are out of
	 * the paused state. */
	private boolean ignoreEntityChanges = false;
	
	

//--------------------------------------------------------------------------
//
//	Factory Methods
//
//--------------------------------------------------------------------------
	
	/** Generates a new <code>DistanceJointRenderable</code> from a <code>DistanceJointProxy</code>.
	 * @param jointProxy to use to create the renderable
	 * @return newly created instance of <code>DistanceJointRenderable</code> */
	public static DistanceJointRenderable createDistanceJointRenderable(final Game game, final JointProxy jointProxy) {
		// Throws ClassCastException if jointProxy is not a DistanceJointProxy.
		return new DistanceJointRenderable(game, createDistanceJointDef((DistanceJointProxy)jointProxy), (DistanceJointProxy)jointProxy);
	}


//--------------------------------------------------------------------------
//
//	Static Methods
//
//--------------------------------------------------------------------------
	
	
	/** Sets up a <code>DistanceJointDef</code> from a <code>DistanceJointProxy</code>.
	 * @param distanceJointProxy to use to create the definition
	 * @return newly created instance of <code>DistanceJointDef</code> */
	static public DistanceJointDef createDistanceJointDef(final DistanceJointProxy distanceJointProxy) {
		
		// build the joint definition from the proxy's properties
        final DistanceJointDef jointDef = new DistanceJointDef();
        jointDef.collideConnected = PropertyUtils.getPropertyBoolean(distanceJointProxy, "collideConnected");
        // Both entities must be EntityProxy instances with their renderables and bodies already
        // created, or this throws.
        jointDef.bodyA = ((EntityProxy)distanceJointProxy.getEntityA()).getEntityRenderable().getBody();
        jointDef.bodyB = ((EntityProxy)distanceJointProxy.getEntityB()).getEntityRenderable().getBody();
        
        Vector2f localAnchor = PropertyUtils.getPropertyVector2f(distanceJointProxy, "localAnchorA");
        jointDef.localAnchorA.set(new Vec2(localAnchor.x, localAnchor.y));
        localAnchor = PropertyUtils.getPropertyVector2f(distanceJointProxy, "localAnchorB");
        jointDef.localAnchorB.set(new Vec2(localAnchor.x, localAnchor.y));

        jointDef.dampingRatio =PropertyUtils.getPropertyFloat(distanceJointProxy, "dampingRatio");
        jointDef.frequencyHz = PropertyUtils.getPropertyFloat(distanceJointProxy, "frequencyHz");
        jointDef.length = PropertyUtils.getPropertyFloat(distanceJointProxy, "length");

        return jointDef;
	}
	
	/** Initializes a distance joint proxy by computing its length from the world positions
	 * of its two anchors and storing it as a property.
	 * @param distanceJointProxy the proxy to initialize */
	static public void initializeJointProxy(final DistanceJointProxy distanceJointProxy) {
		final Vector2f localAnchorA = PropertyUtils.getPropertyVector2f(distanceJointProxy, "localAnchorA");
		final Vector2f localAnchorB = PropertyUtils.getPropertyVector2f(distanceJointProxy, "localAnchorB");
        // The bodies must already exist; the length is measured from their current world
        // transforms.
        final Body bodyA = ((EntityProxy)distanceJointProxy.getEntityA()).getEntityRenderable().getBody();
        final Body bodyB = ((EntityProxy)distanceJointProxy.getEntityB()).getEntityRenderable().getBody();
        final Vec2 worldAnchorA = bodyA.getWorldPoint(new Vec2(localAnchorA.x, localAnchorA.y));
        final Vec2 worldAnchorB = bodyB.getWorldPoint(new Vec2(localAnchorB.x, localAnchorB.y));
		// For example, anchors at world points (0,0) and (3,4) give a stored length of 5.
		final float length = worldAnchorA.sub(worldAnchorB).length();
        distanceJointProxy.setProperty("length", length);
	}
	
	
//--------------------------------------------------------------------------
//
//	Constructors
//
//--------------------------------------------------------------------------
	

	/** Constructor
	 * @param game context of this entity
	 * @param distanceJointDef definition of the distance joint
	 * @param distanceJointProxy that will be represented in this entity. */
	public DistanceJointRenderable(Game game, DistanceJointDef distanceJointDef, DistanceJointProxy distanceJointProxy ) {
		super(game, distanceJointDef, distanceJointProxy);
		// Each handle reads its local anchor from the live joint, so changes to the joint's
		// anchors show through the handle immediately.
		jointAnchorHandleA = new DistanceJointAnchorHandle(getGame(), this, (getJoint()).getBodyA()) {
			@Override
			public Vec2 getLocalAnchor() {
				return ((DistanceJoint)DistanceJointRenderable.this.getJoint()).getLocalAnchorA();
			}
		};
		jointAnchorHandleB = new DistanceJointAnchorHandle(getGame(), this, (getJoint()).getBodyB()) {
			@Override
			public Vec2 getLocalAnchor() {
				return ((DistanceJoint)DistanceJointRenderable.this.getJoint()).getLocalAnchorB();
			}
		};
		this.distanceJointProxy = distanceJointProxy;
	}

	
//--------------------------------------------------------------------------
//
//	Lifecycle
//
//--------------------------------------------------------------------------
	

	@Override
	public void init() {
		// The anchor handles are tied to this joint's lifecycle; they are registered, deregistered
		// and removed alongside it.
		super.init();
		// add the anchor points to the entity manager
		getGame().getEntityManager().registerEntity(jointAnchorHandleA);
		getGame().getEntityManager().registerEntity(jointAnchorHandleB);
	}

	@Override
	public void cleanUp() {
		super.cleanUp();

		getGame().getEntityManager().deregisterEntity(jointAnchorHandleA);
		getGame().getEntityManager().deregisterEntity(jointAnchorHandleB);
	}
	
	@Override
	public void onDispose() {
		super.onDispose();
		// remove anchor points
		getGame().getEntityManager().removeEntity(jointAnchorHandleA);
		getGame().getEntityManager().removeEntity(jointAnchorHandleB);
	}
	
//--------------------------------------------------------------------------
//
//	Methods
//
//--------------------------------------------------------------------------
		

	@Override
	protected void update(double elapsedTime) {
		super.update(elapsedTime);
		
		// react to entity changes only while paused
		if (getGame().isPaused() && !getGame().wasLastPaused()) {
			ignoreEntityChanges = false;
		} else if (!getGame().isPaused() && getGame().wasLastPaused()) {
			ignoreEntityChanges = true;
		}

	}

	
	@Override
	public void render(Renderer renderer) {
		if (isVisible()) {
			Vec2 anchorA = new Vec2();
			Vec2 anchorB = new Vec2();
			getJoint().getAnchorA(anchorA);
			getJoint().getAnchorB(anchorB);

			// Drawn twice: a thick black line first, then a thin tinted line on top of it, giving
			// an outline effect.
			renderer.renderLine(new Vector3f(anchorA.x, anchorA.y, ((Entity)getJoint().getBodyA().getUserData()).getZPos()), 
					 				new Vector3f(anchorB.x, anchorB.y, ((Entity)getJoint().getBodyB().getUserData()).getZPos()),
					 				3f, new Vector3f(), 1f);
			renderer.renderLine(new Vector3f(anchorA.x, anchorA.y, ((Entity)getJoint().getBodyA().getUserData()).getZPos()), 
					 				new Vector3f(anchorB.x, anchorB.y, ((Entity)getJoint().getBodyB().getUserData()).getZPos()), 
					 				1f, new Vector3f(getTint().x, getTint().y, getTint().z), 1f);
		}
	}



	public void propertyChange(PropertyChangeEvent evt) {
		final DistanceJoint joint = (DistanceJoint)getJoint();
		Vector2f localAnchor;
		
		if(joint != null) {
			if (evt.getSource() == distanceJointProxy) {
				if("localAnchorA".equals(evt.getPropertyName())) {
					localAnchor = PropertyUtils.getPropertyVector2f(distanceJointProxy, "localAnchorA");
					joint.getLocalAnchorA().set(new Vec2(localAnchor.x, localAnchor.y));
				} else if("localAnchorB".equals(evt.getPropertyName())) {
					localAnchor = PropertyUtils.getPropertyVector2f(distanceJointProxy, "localAnchorB");
					joint.getLocalAnchorB().set(new Vec2(localAnchor.x, localAnchor.y));
				} else if("length".equals(evt.getPropertyName())) {
					joint.setLength(PropertyUtils.getPropertyFloat(distanceJointProxy, "length"));
				} else if("frequencyHz".equals(evt.getPropertyName())) {
					joint.setFrequency(PropertyUtils.getPropertyFloat(distanceJointProxy, "frequencyHz"));
				} else if("dampingRatio".equals(evt.getPropertyName())) {
					joint.setDampingRatio(PropertyUtils.getPropertyFloat(distanceJointProxy, "dampingRatio"));
				}
			} else if(!ignoreEntityChanges && ( (evt.getSource() == distanceJointProxy.getEntityA() ||
										  evt.getSource() == distanceJointProxy.getEntityB() ) && ("angle".equals(evt.getPropertyName()) ||  "position".equals(evt.getPropertyName())))) {
				
				// Rebuilds the anchors and length from the proxy's stored properties when either
				// body is moved or rotated in the editor.
				final DistanceJointDef djDef = DistanceJointRenderable.createDistanceJointDef(distanceJointProxy);
				joint.getLocalAnchorA().set(djDef.localAnchorA);
				joint.getLocalAnchorB().set(djDef.localAnchorB);
				joint.setLength(djDef.length);							
				
			}
		
		}
		
		// Always forwarded to the superclass, including when the joint is null.
		super.propertyChange(evt);
		
	}

	/* (non-Javadoc)
	 * @see com.weltelix.map2deditor.EditableEntity#updateProperties() */
	@Override
	public void updateProperties() {
		// don't update properties if we are not paused
		if(getGame().isPaused()) {		
			// The listener is detached while writing back to the proxy so that its own writes do
			// not echo back into propertyChange.
			distanceJointProxy.removePropertyChangeListener(this);
			final DistanceJoint joint = (DistanceJoint)getJoint();
			if (joint != null) {
				distanceJointProxy.setProperty("localAnchorA", joint.getLocalAnchorA());
				distanceJointProxy.setProperty("localAnchorB", joint.getLocalAnchorB());					
				distanceJointProxy.setProperty("length", joint.getLength());
						
			}			
			distanceJointProxy.addPropertyChangeListener(this,true);
		}
	}
	
	
	/**
	 * @param entityRenderable the entity whose anchor handle is wanted
	 * @return the anchor handle attached to the entity's body, or null if no entity is given
	 */
	EditableEntity getAnchorHandle(EntityRenderable entityRenderable) {
		if(entityRenderable == null) {
			return null;
		} else if(entityRenderable.getBody() == jointAnchorHandleA.getAnchoredBody()) {
			return jointAnchorHandleA;
		} else {
			// Any body other than body A's is treated as body B's.
			return jointAnchorHandleB;
		}
	}	


	
//--------------------------------------------------------------------------
//
//	Helpers
//
//--------------------------------------------------------------------------
	



	@Override
	public Node getNode() {
		// Uses the node registered for body A's entity. The user data of body A must be an
		// EntityRenderable.
		return distanceJointProxy == null ? null : 	distanceJointProxy.getNode(((EntityRenderable)getJoint().getBodyA().getUserData()).getEntityProxy());
	}

	/* (non-Javadoc)
	 * @see com.weltelix.map2deditor.model.JointRenderable#getNode(com.weltelix.map2deditor.EditableEntity) */
	@Override
	public Node getNode(final EditableEntity editableEntity) {
		return distanceJointProxy == null ? null : 	distanceJointProxy.getNode(((EntityRenderable)editableEntity).getEntityProxy());
	}

	
}
