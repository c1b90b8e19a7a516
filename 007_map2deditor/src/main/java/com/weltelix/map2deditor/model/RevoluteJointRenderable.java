/*
 * Shows a Box2D revolute joint in the editor and lets the user change it by dragging handles.
 * Joint settings live as properties on a RevoluteJointProxy: createRevoluteJointDef turns them
 * into a RevoluteJointDef, and propertyChange copies proxy edits into the live joint. Going the
 * other way, updateProperties writes the joint's limits and anchors back to the proxy and rebuilds
 * the joint. Three handles (one for the anchor, one for each angular limit) are created in the
 * constructor. They are registered, deregistered and removed together with this object in init,
 * cleanUp and onDispose. render draws lines to the handles and a shrinking spiral that spans the
 * limit range.
 */
package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.resource.Model;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.Handle;
import com.weltelix.projectdata.PropertyUtils;

import java.beans.PropertyChangeEvent;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.joints.RevoluteJoint;
import org.jbox2d.dynamics.joints.RevoluteJointDef;
import org.openide.nodes.Node;

public class RevoluteJointRenderable extends JointRenderable {
	/**
	 * Caps the angle range the spiral in render covers, so wide limit ranges don't add more turns.
	 */
	private static final float MAX_SPIRAL_ANGLE = 25.132742f; // Limit to four full turns
	
	/**
	 * Draggable octagon that sets one angular limit of the owning revolute joint from its angle
	 * around world anchor A.
	 */
	protected static class AngularLimitHandle extends Handle {

		/**
		 * Eight vertices for a LINE_LOOP outline, five floats each, with x and y first; the
		 * outline spans -0.5 to 0.5 on both axes.
		 */
		private static final float [] octogonData = new float [] { -0.15f, 0.5f, 0, 0, 1,
																	-0.5f, 0.15f, 0, 0, 1,
																	-0.5f, -0.15f, 0, 0, 1,
																	-0.15f, -0.5f, 0, 0, 1,
																	0.15f, -0.5f, 0, 0, 0,
																	0.5f, -0.15f, 0, 1, 0,
																	0.5f, 0.15f, 0, 1, 1,
																	0.15f, 0.5f, 0, 1, 1 };

		private static final Model octogonModel = new Model(Model.Mode.LINE_LOOP, octogonData, 1.f, 1.f);

		private final JointRenderable jointRenderable;
		private final boolean upperLimitHandle;
		/**
		 * World anchor A as read at the end of the previous placement; update measures the drag
		 * angle against it before reading the anchor again.
		 */
		private final Vec2 lastAnchorPoint = new Vec2();
		/**
		 * The angle the handle was last placed at; update subtracts it (modulo 2π) from the
		 * dragged angle to get a change in the limit.
		 */
		private float lastAngle;
	
		public AngularLimitHandle(final Game game, final JointRenderable jointRenderable, boolean upperLimit) {
			super(game);
			this.jointRenderable = jointRenderable;
			this.upperLimitHandle = upperLimit;
			
			if (upperLimit) {
				// The start angle is the chosen limit plus the joint angle and the reference
				// angle, so the handle starts where that limit lies around the anchor.
				this.lastAngle = ((RevoluteJoint)this.jointRenderable.getJoint()).getUpperLimit();
			} else {
				this.lastAngle = ((RevoluteJoint)this.jointRenderable.getJoint()).getLowerLimit();
			}
			
			this.lastAngle += ((RevoluteJoint)this.jointRenderable.getJoint()).getJointAngle() + ((RevoluteJoint)this.jointRenderable.getJoint()).getReferenceAngle();

			jointRenderable.getJoint().getAnchorA(lastAnchorPoint);
		    // The handle starts 2 units from world anchor A, on the ray at lastAngle.
		    Matrix4f rotationMatrix = new Matrix4f();
		    rotationMatrix.rotZ(this.lastAngle);
		    Vector3f dist = new Vector3f(2.f, 0.f, 0.f);
		    rotationMatrix.transform(dist);
		    this.getBody().setTransform(this.getBody().getPosition().set(lastAnchorPoint.x + dist.x, lastAnchorPoint.y + dist.y), 0f);

		    this.setTint(this.jointRenderable.getTint());
			this.setModel(octogonModel);
			// One layer above the joint, so the handle sits over the joint's own drawing.
			this.setLayer(jointRenderable.getLayer() + 1);
		}
	
		@Override
		public float getZPos() {
			// Sits at the mean depth of the two joined bodies, for example 0.5 * (1 + 3) = 2.
			return 0.5f * (((Entity)this.jointRenderable.getJoint().getBodyA().getUserData()).getZPos() + ((Entity)this.jointRenderable.getJoint().getBodyB().getUserData()).getZPos());
	    }

		@Override
		public boolean isSelectable() {
			// Selectable only if the handle itself and both joined bodies are selectable.
			return ((super.isSelectable()) &&
					(((EditableEntity)this.jointRenderable.getJoint().getBodyA().getUserData()).isSelectable()) &&
					(((EditableEntity)this.jointRenderable.getJoint().getBodyB().getUserData()).isSelectable()));
		}

		@Override
		public boolean isLocked() {
			// Locked only when both bodies are locked; one unlocked body leaves the handle
			// draggable.
			return (((EditableEntity)this.jointRenderable.getJoint().getBodyA().getUserData()).isLocked()) &&
					(((EditableEntity)this.jointRenderable.getJoint().getBodyB().getUserData()).isLocked());
		}

		@Override
		public boolean isVisible() {
			return (((EditableEntity)this.jointRenderable.getJoint().getBodyA().getUserData()).isVisible()) &&
					(((EditableEntity)this.jointRenderable.getJoint().getBodyB().getUserData()).isVisible());
		}

		@Override
		public void update(double elapsedTime) {
			super.update(elapsedTime);

			// Direction from the previous anchor to where the handle has been dragged, in (-π, π].
			float angle = (float)Math.atan2(this.getBody().getPosition().y - lastAnchorPoint.y, this.getBody().getPosition().x - lastAnchorPoint.x);
		    Matrix4f rotationMatrix = new Matrix4f();
		    // The change is taken as the shorter way round. Example: angle 3.0 and lastAngle -3.0
		    // give 6.0, which exceeds π, so 2π is subtracted, giving about -0.283.
		    float limit = (float) (angle - this.lastAngle % (2 * Math.PI));
		    if (Math.abs(limit) > 2.0 * Math.PI - Math.abs(limit)) {
		    	limit += Math.signum(-limit)*2.f*Math.PI;
		    }
		    
		    // The change is added to this handle's current limit. The other limit is pushed along
		    // only if the two would cross, so lower never ends up above upper.
		    if (this.upperLimitHandle) {
		    	limit += ((RevoluteJoint)this.jointRenderable.getJoint()).getUpperLimit();
		    	((RevoluteJoint)this.jointRenderable.getJoint()).setLimits(Math.min(((RevoluteJoint)this.jointRenderable.getJoint()).getLowerLimit(), limit), limit);
		    } else {
		    	limit += ((RevoluteJoint)this.jointRenderable.getJoint()).getLowerLimit();
		    	((RevoluteJoint)this.jointRenderable.getJoint()).setLimits(limit, Math.max(((RevoluteJoint)this.jointRenderable.getJoint()).getUpperLimit(), limit));
		    }
		    
		    // lastAngle now holds the new limit value, and the handle is re-placed on the ray at
		    // that angle.
		    rotationMatrix.rotZ(limit);
		    lastAngle = limit;
		    
		    // Keeps the handle's current distance from the anchor and rotates it onto the new
		    // angle, relative to the anchor position as re-read on the next lines.
		    Vector3f dist = new Vector3f(this.getBody().getPosition().x - lastAnchorPoint.x, this.getBody().getPosition().y - lastAnchorPoint.y, 0.f);
		    dist.set(dist.length(), 0.f, 0.f);
		    rotationMatrix.transform(dist);
		    jointRenderable.getJoint().getAnchorA(lastAnchorPoint);
		    this.getBody().setTransform(this.getBody().getPosition().set(lastAnchorPoint.x + dist.x, lastAnchorPoint.y + dist.y), 0f);
		}
		
		@Override
		public void updateProperties() {
			// Delegates to the joint renderable, so a finished drag is written to the joint proxy.
			this.jointRenderable.updateProperties();
		}
	}
	
	/**
	 * Angular step per spiral segment in render; for example, a range of π/2 gives ceil(90/15) = 6
	 * segments.
	 */
	private static final float SPIRAL_RADIANS_PER_POINT = (float)Math.toRadians(15.f);
	private static final float SPIRAL_OUTER_OFFSET_FACTOR = 0.75f;
	/**
	 * Pushes each spiral point outward by this fraction of the nearer limit handle's distance.
	 */
	private static final float SPIRAL_INNER_OFFSET_FACTOR = 0.25f;
	
	private final RevoluteJointProxy revoluteJointProxy;
	private final JointRenderable.DualAnchorHandle anchorHandle;
	private final AngularLimitHandle lowerAngularLimitHandle;
	private final AngularLimitHandle upperAngularLimitHandle;
	
	/** Method to create a new revolute joint renderable object from its joint proxy. */
	public static RevoluteJointRenderable createRevoluteJointRenderable(final Game game, final JointProxy jointProxy) {
		// Both casts throw ClassCastException if jointProxy is not a RevoluteJointProxy.
		return new RevoluteJointRenderable(game, createRevoluteJointDef((RevoluteJointProxy)jointProxy), (RevoluteJointProxy)jointProxy);
	}

	/** Constructor. */
	public RevoluteJointRenderable(final Game game, final RevoluteJointDef jointDef,
			final RevoluteJointProxy revoluteJointProxy) {
		super(game, jointDef, revoluteJointProxy);

		this.revoluteJointProxy = revoluteJointProxy;

		// Anchor handle whose local anchors are read from the live joint on every call, so the
		// handle follows the joint after it is rebuilt.
		this.anchorHandle = new DualAnchorHandle(game, this) {
			@Override
			public Vec2 getLocalAnchorA() {
				return ((RevoluteJoint)RevoluteJointRenderable.this.getJoint()).getLocalAnchorA();
			}

			@Override
			public Vec2 getLocalAnchorB() {
				return ((RevoluteJoint)RevoluteJointRenderable.this.getJoint()).getLocalAnchorB();
			}
		};
		
		// The handles are only built here; the entity manager gets them in init.
		this.lowerAngularLimitHandle = new AngularLimitHandle(game, this, false);
		this.upperAngularLimitHandle = new AngularLimitHandle(game, this, true);
	}

	public static RevoluteJointDef createRevoluteJointDef(RevoluteJointProxy revoluteJointProxy) {
		RevoluteJointDef jointDef = new RevoluteJointDef();
		// Reads each joint field from the proxy's named properties; both entities must be
		// EntityProxy instances whose renderables already have bodies.
		jointDef.collideConnected = PropertyUtils.getPropertyBoolean(revoluteJointProxy, "collideConnected");
		jointDef.bodyA = ((EntityProxy)revoluteJointProxy.getEntityA()).getEntityRenderable().getBody();
		jointDef.bodyB = ((EntityProxy)revoluteJointProxy.getEntityB()).getEntityRenderable().getBody();
		Vector2f localAnchor = PropertyUtils.getPropertyVector2f(revoluteJointProxy, "localAnchorA");
		jointDef.localAnchorA.set(new Vec2(localAnchor.x, localAnchor.y));
		localAnchor = PropertyUtils.getPropertyVector2f(revoluteJointProxy, "localAnchorB");
		jointDef.localAnchorB.set(new Vec2(localAnchor.x, localAnchor.y));
		jointDef.enableLimit = PropertyUtils.getPropertyBoolean(revoluteJointProxy, "enableLimit");
		jointDef.lowerAngle = PropertyUtils.getPropertyFloat(revoluteJointProxy, "lowerAngle");
		jointDef.upperAngle = PropertyUtils.getPropertyFloat(revoluteJointProxy, "upperAngle");
		jointDef.enableMotor = PropertyUtils.getPropertyBoolean(revoluteJointProxy, "enableMotor");
		jointDef.motorSpeed = PropertyUtils.getPropertyFloat(revoluteJointProxy, "motorSpeed");
		jointDef.maxMotorTorque = PropertyUtils.getPropertyFloat(revoluteJointProxy, "maxMotorTorque");

		// The reference angle is the angle of the anchor-to-B vector minus that of the anchor-to-A
		// vector. Example: anchor at the origin, A at (-1,0) and B at (1,0) give 0 - π = -π. The
		// difference is not wrapped and can fall anywhere in (-2π, 2π).
		final Vec2 worldAnchor = jointDef.bodyA.getWorldPoint(jointDef.localAnchorA);
		final Vec2 aPosLocal = jointDef.bodyA.getPosition().sub(worldAnchor);
		final Vec2 bPosLocal = jointDef.bodyB.getPosition().sub(worldAnchor);
		jointDef.referenceAngle = (float) (Math.atan2(bPosLocal.y, bPosLocal.x) - Math.atan2(aPosLocal.y, aPosLocal.x));
		
		return jointDef;
	}

	/** Initialize joint proxy. */
	public static void initializeJointProxy(RevoluteJointProxy revoluteJointProxy) {
		final Body bodyA = ((EntityProxy)revoluteJointProxy.getEntityA()).getEntityRenderable().getBody();
		final Body bodyB = ((EntityProxy)revoluteJointProxy.getEntityB()).getEntityRenderable().getBody();
		// Puts the anchor at the midpoint of the two body positions and stores it in each body's
		// local frame, so both local anchors name the same world point.
		final Vec2 midPoint = bodyA.getPosition().add(bodyB.getPosition()).mulLocal(0.5f);
		final Vec2 localAnchorA = bodyA.getLocalPoint(midPoint);
		final Vec2 localAnchorB = bodyB.getLocalPoint(midPoint);
		revoluteJointProxy.setProperty("localAnchorA", new Vector2f(localAnchorA.x, localAnchorA.y));
		revoluteJointProxy.setProperty("localAnchorB", new Vector2f(localAnchorB.x, localAnchorB.y));
	}

	/** Update revolute joint proxy. */
	public void updateJointProxy() {
		// Copies back only the two limits and the two local anchors; the other proxy properties
		// are left as they are.
		revoluteJointProxy.setProperty("lowerAngle", ((RevoluteJoint)this.getJoint()).getLowerLimit());
		revoluteJointProxy.setProperty("upperAngle", ((RevoluteJoint)this.getJoint()).getUpperLimit());
		revoluteJointProxy.setProperty("localAnchorA", ((RevoluteJoint)this.getJoint()).getLocalAnchorA());
		revoluteJointProxy.setProperty("localAnchorB", ((RevoluteJoint)this.getJoint()).getLocalAnchorB());
	}

	@Override
	public void init() {
		super.init();
		// The handles follow this object's lifecycle: registered here, deregistered in cleanUp and
		// removed in onDispose.
		this.getGame().getEntityManager().registerEntity(this.anchorHandle);
		this.getGame().getEntityManager().registerEntity(this.lowerAngularLimitHandle);
		this.getGame().getEntityManager().registerEntity(this.upperAngularLimitHandle);
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		this.getGame().getEntityManager().deregisterEntity(this.anchorHandle);
		this.getGame().getEntityManager().deregisterEntity(this.lowerAngularLimitHandle);
		this.getGame().getEntityManager().deregisterEntity(this.upperAngularLimitHandle);
	}

	@Override
	public void onDispose() {
		super.onDispose();
		this.getGame().getEntityManager().removeEntity(this.anchorHandle);
		this.getGame().getEntityManager().removeEntity(this.lowerAngularLimitHandle);
		this.getGame().getEntityManager().removeEntity(this.upperAngularLimitHandle);
	}

	@Override
	public void render(final Renderer renderer) {
		if (isVisible()) {
			Vec2 anchor = new Vec2();
			// World anchor A, the centre for both limit-handle lines and their angles.
			this.getJoint().getAnchorA(anchor);
			// Each segment is drawn twice: first 3 wide in black, then 1 wide in the tint on top,
			// giving an outlined line. This pair joins body A to the anchor handle.
			renderer.renderLine(new Vector3f(this.getJoint().getBodyA().getPosition().x, this.getJoint().getBodyA().getPosition().y, ((Entity)this.getJoint().getBodyA().getUserData()).getZPos()),
					new Vector3f(this.anchorHandle.getBody().getPosition().x, this.anchorHandle.getBody().getPosition().y, this.anchorHandle.getZPos()),
					3.f,
					new Vector3f(0.f, 0.f, 0.f),
					1.f);			
			renderer.renderLine(new Vector3f(this.getJoint().getBodyA().getPosition().x, this.getJoint().getBodyA().getPosition().y, ((Entity)this.getJoint().getBodyA().getUserData()).getZPos()),
					new Vector3f(this.anchorHandle.getBody().getPosition().x, this.anchorHandle.getBody().getPosition().y, this.anchorHandle.getZPos()),
					1.f,
			        new Vector3f(this.getTint().x, this.getTint().y, this.getTint().z),
			        1.f);			
			// Anchor handle to body B.
			renderer.renderLine(new Vector3f(this.anchorHandle.getBody().getPosition().x, this.anchorHandle.getBody().getPosition().y, this.anchorHandle.getZPos()),
					new Vector3f(this.getJoint().getBodyB().getPosition().x, this.getJoint().getBodyB().getPosition().y, ((Entity)this.getJoint().getBodyB().getUserData()).getZPos()),
					3.f,
					new Vector3f(0.f, 0.f, 0.f),
					1.f);			
			renderer.renderLine(new Vector3f(this.anchorHandle.getBody().getPosition().x, this.anchorHandle.getBody().getPosition().y, this.anchorHandle.getZPos()),
					new Vector3f(this.getJoint().getBodyB().getPosition().x, this.getJoint().getBodyB().getPosition().y, ((Entity)this.getJoint().getBodyB().getUserData()).getZPos()),
					1.f,
					new Vector3f(this.getTint().x, this.getTint().y, this.getTint().z),
					1.f);
			// Anchor A to the lower-limit handle.
			renderer.renderLine(new Vector3f(anchor.x, anchor.y, ((Entity)this.getJoint().getBodyA().getUserData()).getZPos()),
					new Vector3f(this.lowerAngularLimitHandle.getBody().getPosition().x, this.lowerAngularLimitHandle.getBody().getPosition().y, this.lowerAngularLimitHandle.getZPos()),
					3.f,
					new Vector3f(0.f, 0.f, 0.f),
					1.f);			
			renderer.renderLine(new Vector3f(anchor.x, anchor.y, ((Entity)this.getJoint().getBodyA().getUserData()).getZPos()),
					new Vector3f(this.lowerAngularLimitHandle.getBody().getPosition().x, this.lowerAngularLimitHandle.getBody().getPosition().y, this.lowerAngularLimitHandle.getZPos()),
					1.f,
			        new Vector3f(this.getTint().x, this.getTint().y, this.getTint().z),
			        1.f);			
			// Anchor A to the upper-limit handle.
			renderer.renderLine(new Vector3f(anchor.x, anchor.y, ((Entity)this.getJoint().getBodyA().getUserData()).getZPos()),
					new Vector3f(this.upperAngularLimitHandle.getBody().getPosition().x, this.upperAngularLimitHandle.getBody().getPosition().y, this.upperAngularLimitHandle.getZPos()),
					3.f,
					new Vector3f(0.f, 0.f, 0.f),
					1.f);			
			renderer.renderLine(new Vector3f(anchor.x, anchor.y, ((Entity)this.getJoint().getBodyA().getUserData()).getZPos()),
					new Vector3f(this.upperAngularLimitHandle.getBody().getPosition().x, this.upperAngularLimitHandle.getBody().getPosition().y, this.upperAngularLimitHandle.getZPos()),
					1.f,
					new Vector3f(this.getTint().x, this.getTint().y, this.getTint().z),
					1.f);
			
			// Range of the spiral, capped at MAX_SPIRAL_ANGLE. When upper equals lower, numPoints
			// is 0; when upper is below lower, it is negative. In either case the loop draws
			// nothing.
			float limitAngleSize = Math.min(((RevoluteJoint)this.getJoint()).getUpperLimit() - ((RevoluteJoint)this.getJoint()).getLowerLimit(),MAX_SPIRAL_ANGLE);
			int numPoints = (int) Math.ceil(limitAngleSize / SPIRAL_RADIANS_PER_POINT);
			Vector2f upperAngularLimitDisplacement = this.upperAngularLimitHandle.getPosition();
			upperAngularLimitDisplacement.sub(new Vector2f(anchor.x, anchor.y));
			Vector2f lowerAngularLimitDisplacement = this.lowerAngularLimitHandle.getPosition();
			lowerAngularLimitDisplacement.sub(new Vector2f(anchor.x, anchor.y));
			float minLimitHandleDistance;
			// The spiral radius uses the nearer of the two limit handles, so it stays inside both.
			if (upperAngularLimitDisplacement.lengthSquared() <= lowerAngularLimitDisplacement.lengthSquared()) {
				minLimitHandleDistance = upperAngularLimitDisplacement.length();
			} else {
				minLimitHandleDistance = lowerAngularLimitDisplacement.length();
			}
			
		    // The spiral starts at half that distance, on the ray at the upper limit plus the
		    // joint angle and the reference angle.
		    Vector3f point = new Vector3f(minLimitHandleDistance * 0.5f, 0.f, 0.f);
		    Matrix4f rotationMatrix = new Matrix4f();
		    rotationMatrix.rotZ(((RevoluteJoint)this.getJoint()).getUpperLimit() +
		    					((RevoluteJoint)this.getJoint()).getJointAngle() +
		    					((RevoluteJoint)this.getJoint()).getReferenceAngle());
		    rotationMatrix.transform(point);

		    Vector3f offsetLastPoint = new Vector3f(point);
		    // Each step rotates back toward the lower limit by range/numPoints. The w of 1.1111112
		    // set below makes transformHomogenous scale each point by about 0.9.
		    rotationMatrix.rotZ(-limitAngleSize / numPoints);

		    // Shrink the radius a little at every step to draw a spiral
		    rotationMatrix.mul(new Matrix4f(1.f, 0.f, 0.f, 0.f,
            								0.f, 1.f, 0.f, 0.f,
            								0.f, 0.f, 1.f, 0.f,
            								0.f, 0.f, 0.f, 1.1111112f));		    
		    
		    Vector3f offsetPoint = new Vector3f();

		    
		    // Each point is pushed 0.25 of the distance outward along its own direction and then
		    // offset to the anchor handle's position. The first point sits at 0.5d + 0.25d =
		    // 0.75d. Later points sit at 0.5d·0.9^k + 0.25d, so the spiral tightens toward 0.25d.
		    offsetLastPoint.normalize(point);
		    offsetLastPoint.scale(SPIRAL_INNER_OFFSET_FACTOR * minLimitHandleDistance);
		    offsetLastPoint.add(point);
		    offsetLastPoint.x += this.anchorHandle.getBody().getPosition().x;
		    offsetLastPoint.y += this.anchorHandle.getBody().getPosition().y;
		    offsetLastPoint.z += this.anchorHandle.getZPos();
		    
		    // Draws numPoints segments, each from the previous point to the next one.
		    while (numPoints > 0) {
				transformHomogenous(rotationMatrix, point);
			    offsetPoint.normalize(point);
			    offsetPoint.scale(SPIRAL_INNER_OFFSET_FACTOR * minLimitHandleDistance);
			    offsetPoint.add(point);
			    offsetPoint.x += this.anchorHandle.getBody().getPosition().x;
			    offsetPoint.y += this.anchorHandle.getBody().getPosition().y;
			    offsetPoint.z += this.anchorHandle.getZPos();

			    renderer.renderLine(offsetLastPoint,
			    		offsetPoint,
			    		3.f,
			    		new Vector3f(0.f, 0.f, 0.f),
			    		1.f);			
			    renderer.renderLine(offsetLastPoint,
			    		offsetPoint,
			    		1.f,
			            new Vector3f(getTint().x, getTint().y, getTint().z),
			            1.f);
			    
			    // Copying the coordinates, rather than sharing the object, keeps the next
			    // iteration's offsetPoint from also changing the segment start.
			    offsetLastPoint.set(offsetPoint);
			    numPoints--;
		    }
		}
	}
	
	/**
	 * Applies the full 4x4 matrix as a projective transform. w comes from the bottom row before v
	 * is overwritten, the upper 3x3 is applied, then the translation column is added and the sum
	 * is divided by w.
	 */
	private void transformHomogenous(final Matrix4f transformMatrix, final Vector3f v) {
	    float w = transformMatrix.m30 * v.x + transformMatrix.m31 * v.y + 
	              transformMatrix.m32 * v.z + transformMatrix.m33;
	    transformMatrix.transform(v);
	    v.x = (v.x + transformMatrix.m03) / w;
	    v.y = (v.y + transformMatrix.m13) / w;
	    v.z = (v.z + transformMatrix.m23) / w;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		final RevoluteJoint joint = (RevoluteJoint) this.getJoint();

		// With no live joint, nothing is applied here, but the event still reaches the superclass.
		if (joint != null) {
			if (evt.getSource() == this.revoluteJointProxy) {
				// Only these eight properties are copied into the live joint. A changed
				// collideConnected, or a changed reference angle, is not applied to it.
				if (("localAnchorA".equals(evt.getPropertyName())) ||
						("localAnchorB".equals(evt.getPropertyName())) ||
						("enableLimit".equals(evt.getPropertyName())) ||
						("lowerAngle".equals(evt.getPropertyName())) ||
						("upperAngle".equals(evt.getPropertyName())) ||
						("enableMotor".equals(evt.getPropertyName())) ||
						("motorSpeed".equals(evt.getPropertyName())) ||
						("maxMotorTorque".equals(evt.getPropertyName()))) {
					// Rebuilds a whole definition from the proxy and copies its fields one by one
					// into the existing joint, instead of recreating the joint.
					final RevoluteJointDef rjDef = createRevoluteJointDef(this.revoluteJointProxy);
					joint.getLocalAnchorA().set(rjDef.localAnchorA);
					joint.getLocalAnchorB().set(rjDef.localAnchorB);
					joint.enableLimit(rjDef.enableLimit);
					joint.setLimits(rjDef.lowerAngle, rjDef.upperAngle);
					joint.enableMotor(rjDef.enableMotor);
					joint.setMotorSpeed(rjDef.motorSpeed);
					joint.setMaxMotorTorque(rjDef.maxMotorTorque);
				}
			} else if (evt.getSource() == this.revoluteJointProxy.getEntityA()) {
				// XXX - How to handle property changes on entity A?
			} else if (evt.getSource() == this.revoluteJointProxy.getEntityB()) {
				// XXX - How to handle property changes on entity B?
			}
		}

		super.propertyChange(evt);
	}

	@Override
	public void updateProperties() {
		// Runs only while the game is paused. The listener is detached so that updateJointProxy's
		// property writes don't loop back through propertyChange. It is reattached after the joint
		// is rebuilt from the updated proxy.
		if (this.getGame().isPaused()) {
			this.revoluteJointProxy.removePropertyChangeListener(this);
			this.updateJointProxy();
			this.setJoint(this.getGame().getPhysicsWorld().createJoint(createRevoluteJointDef(this.revoluteJointProxy)));
			this.revoluteJointProxy.addPropertyChangeListener(this, true);
		}
	}

	EditableEntity getAnchorHandle() {
		return anchorHandle;
	}

	/** Return node associated with this object. */
	@Override
	public Node getNode() {
		// Without a proxy there is no node; otherwise the node is the one held for body A's entity
		// proxy.
		if (this.revoluteJointProxy == null)
			return null;
		return this.revoluteJointProxy.getNode(((EntityRenderable)this.getJoint().getBodyA().getUserData()).getEntityProxy());
	}
	
	@Override
	public Node getNode(final EditableEntity editableEntity) {
		if (this.revoluteJointProxy == null)
			return null;
		// The cast throws ClassCastException if editableEntity is not an EntityRenderable.
		return this.revoluteJointProxy.getNode(((EntityRenderable)editableEntity).getEntityProxy());
	}
}
