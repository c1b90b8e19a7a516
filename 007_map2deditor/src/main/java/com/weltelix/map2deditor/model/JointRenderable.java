/*
 * Draws a physics joint between two entity bodies in the editor and builds the matching JBox2D
 * joint from a joint proxy. The static factories pick a subclass-specific creator from the proxy's
 * concrete type. The constructor creates the joint in the game's physics world and stores itself
 * as the joint's user data, so the joint and its renderable can reach each other. Anchor handles
 * are draggable points placed in world space from a body's local anchor and written back into that
 * anchor as they move. They take visibility, lock and selection state from the entities stored as
 * user data on the bodies, and pass updateProperties on to the owning joint renderable.
 */
package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.Entity;
import ca.fentatec.jdryad.render.Renderer;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.Handle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.JointDef;
import org.jbox2d.dynamics.joints.JointType;
import org.openide.nodes.Node;

/**
 * Both bodies of the joint must carry editor entities as user data, since layer, depth, visibility
 * and selection are all read through casts of that user data.
 */
public abstract class JointRenderable extends EditableEntity implements PropertyChangeListener {

    public static final float JOINT_LINE_THICKNESS = 1.0f;

    /**
     * Returns null when the proxy matches none of the five listed types, including a null proxy,
     * since instanceof is false for null.
     */
    public static JointRenderable createJointRenderable(Game game, JointProxy jointProxy) {
        JointRenderable result = null;
        if (jointProxy instanceof DistanceJointProxy) {
            result = DistanceJointRenderable.createDistanceJointRenderable(game, jointProxy);
        } else if (jointProxy instanceof WeldJointProxy) {
            result = WeldJointRenderable.createWeldJointRenderable(game, jointProxy);
        } else if (jointProxy instanceof RevoluteJointProxy) {
            result = RevoluteJointRenderable.createRevoluteJointRenderable(game, jointProxy);
        } else if (jointProxy instanceof PrismaticJointProxy) {
            result = PrismaticJointRenderable.createPrismaticJointRenderable(game, jointProxy);
        } else if (jointProxy instanceof AssociationJointProxy) {
            result = AssociationJointRenderable.createAssociationJointRenderable(game, jointProxy);
        }
        return result;
    }

    /**
     * Unlike createJointRenderable, an AssociationJointProxy yields null here, as does any
     * unlisted proxy type.
     */
    public static JointDef createJointDef(JointProxy jointProxy) {
        JointDef result = null;
        if (jointProxy instanceof DistanceJointProxy) {
            result = DistanceJointRenderable.createDistanceJointDef((DistanceJointProxy)jointProxy);
        } else if (jointProxy instanceof WeldJointProxy) {
            result = WeldJointRenderable.createWeldJointDef((WeldJointProxy)jointProxy);
        } else if (jointProxy instanceof RevoluteJointProxy) {
            result = RevoluteJointRenderable.createRevoluteJointDef((RevoluteJointProxy)jointProxy);
        } else if (jointProxy instanceof PrismaticJointProxy) {
            result = PrismaticJointRenderable.createPrismaticJointDef((PrismaticJointProxy)jointProxy);
        }
        return result;
    }

    /**
     * Handle tied to one body: its position follows a local anchor point on that body, and
     * dragging the handle rewrites that local anchor.
     */
    protected abstract static class AnchorHandle extends Handle {
        private final JointRenderable jointRenderable;
        private final Body anchoredBody;
        /**
         * World position of the anchor at the previous update, used to measure how far the body
         * moved between updates.
         */
        private final Vec2 lastAnchorPoint;

        public AnchorHandle(Game game, JointRenderable jointRenderable, Body anchoredBody) {
            super(game);
            this.jointRenderable = jointRenderable;
            this.anchoredBody = anchoredBody;
            getBody().setTransform(anchoredBody.getWorldPoint(getLocalAnchor()), 0); //relocate
            // Cloned because the position vector belongs to the body and is changed in place by
            // later calls.
            lastAnchorPoint = getBody().getPosition().clone();
            setTint(jointRenderable.getTint());
            // Two layers above the anchored entity, which puts it above the joint line; the
            // constructor places that line one layer above the higher of its two bodies.
            setLayer(((Entity)anchoredBody.getUserData()).getLayer() + 2);
        }

        public JointRenderable getJointRenderable() {
            return jointRenderable;
        }

        public Body getAnchoredBody() {
            return anchoredBody;
        }

        public Node getNode() {
            // Each end of a joint can show its own property node, chosen by the subclass for the
            // anchored entity.
            return jointRenderable.getNode((EditableEntity)anchoredBody.getUserData());
        }

        public abstract Vec2 getLocalAnchor();

        public float getZPos() {
            return ((Entity)anchoredBody.getUserData()).getZPos();
        }

        @Override
        public boolean isSelectable() {
            return super.isSelectable() && ((EditableEntity)anchoredBody.getUserData()).isSelectable();
        }

        @Override
        public boolean isLocked() {
            return ((EditableEntity)anchoredBody.getUserData()).isLocked();
        }

        @Override
        public boolean isVisible() {
            return ((EditableEntity)anchoredBody.getUserData()).isVisible();
        }

        @Override
        public void update(double elapsedTime) {
            super.update(elapsedTime);
            Vec2 anchorPoint = anchoredBody.getWorldPoint(getLocalAnchor());
            // Moves the handle by the anchor's displacement since the last update and keeps any
            // drag offset it gained. For example, with the last anchor at (1,1), the body now
            // putting the anchor at (2,1) and the handle dragged to (1.5,1), the handle lands at
            // (1.5,1)-(1,1)+(2,1) = (2.5,1). subLocal and addLocal change the body's own position
            // vector before setTransform reads it.
            getBody().setTransform(getBody().getPosition().subLocal(lastAnchorPoint).addLocal(anchorPoint), 0); //relocate
            // Writes into the vector that getLocalAnchor returns, so that method must return the
            // joint's live anchor for a drag to reach the joint.
            getLocalAnchor().set(anchoredBody.getLocalPoint(getBody().getPosition()));
            // getWorldPointToOut fills lastAnchorPoint in place for the next update.
            anchoredBody.getWorldPointToOut(getLocalAnchor(), lastAnchorPoint);
        }

        @Override
        public void updateProperties() {
            jointRenderable.updateProperties();
        }

    }

    /**
     * Handle for a single point shared by both bodies of the joint, with one local anchor in each
     * body's frame.
     */
    protected abstract static class DualAnchorHandle extends Handle {
        private final JointRenderable jointRenderable;

        public DualAnchorHandle(Game game, JointRenderable jointRenderable) {
            super(game);
            this.jointRenderable = jointRenderable;
            getBody().setTransform(jointRenderable.getJoint().getBodyA().getWorldPoint(getLocalAnchorA()), 0);
            setTint(jointRenderable.getTint());
            setLayer(((Entity)jointRenderable.getJoint().getBodyA().getUserData()).getLayer() + 2);
        }

        public abstract Vec2 getLocalAnchorA();

        public abstract Vec2 getLocalAnchorB();

        public Node getNode() {
            return jointRenderable.getNode();
        }

        /**
         * Depth halfway between the two bodies, e.g. depths 2 and 4 give 3.
         */
        public float getZPos() {
            return 0.5f * (((Entity)jointRenderable.getJoint().getBodyA().getUserData()).getZPos() +
                            ((Entity)jointRenderable.getJoint().getBodyB().getUserData()).getZPos());
        }

        @Override
        public boolean isSelectable() {
            return super.isSelectable() &&
                    ((EditableEntity)jointRenderable.getJoint().getBodyA().getUserData()).isSelectable() &&
                    ((EditableEntity)jointRenderable.getJoint().getBodyB().getUserData()).isSelectable();
        }

        @Override
        public boolean isLocked() {
            // Locked only when both entities are locked, while visibility and selectability need
            // both entities to allow them.
            return ((EditableEntity)jointRenderable.getJoint().getBodyA().getUserData()).isLocked() &&
                    ((EditableEntity)jointRenderable.getJoint().getBodyB().getUserData()).isLocked();
        }

        @Override
        public boolean isVisible() {
            return ((EditableEntity)jointRenderable.getJoint().getBodyA().getUserData()).isVisible() &&
                    ((EditableEntity)jointRenderable.getJoint().getBodyB().getUserData()).isVisible();
        }

        @Override
        public void update(double elapsedTime) {
            super.update(elapsedTime);
            // While paused, the handle's position is turned into each body's local frame and
            // stored as both anchors. While running, the handle follows body A's anchor only.
            if (getGame().isPaused()) {
                getLocalAnchorA().set(jointRenderable.getJoint().getBodyA().getLocalPoint(getBody().getPosition()));
                getLocalAnchorB().set(jointRenderable.getJoint().getBodyB().getLocalPoint(getBody().getPosition()));
            } else {
                getBody().setTransform(jointRenderable.getJoint().getBodyA().getWorldPoint(getLocalAnchorA()), 0);
            }
        }

        @Override
        public void updateProperties() {
            jointRenderable.updateProperties();
        }

    }

    private final JointProxy jointProxy;
    private Joint joint = null;

    public JointRenderable(Game game, JointDef jointDef, JointProxy jointProxy) {
        super(game);
        setSelectable(false);
        this.jointProxy = jointProxy;
        // A null jointDef leaves joint null and the layer unchanged.
        if (jointDef != null) {
            joint = game.getPhysicsWorld().createJoint(jointDef);
            joint.setUserData(this);
            // For example, bodies on layers 3 and 5 put the joint line on layer 6.
            setLayer(Math.max(((Entity)joint.getBodyA().getUserData()).getLayer(), ((Entity)joint.getBodyB().getUserData()).getLayer()) + 1);
        }

        Vector3f jointColor = getJointColor();
        setTint(new Vector4f(jointColor.x, jointColor.y, jointColor.z, 1f));
    }

    public Joint getJoint() {
        return joint;
    }

    /**
     * Destroys the joint it holds before storing the new one, so this renderable keeps at most one
     * joint in the world. Passing null only removes it.
     */
    protected void setJoint(Joint joint) {
        if (this.joint != null) {
            getGame().getPhysicsWorld().destroyJoint(this.joint);
        }
        this.joint = joint;
        if (this.joint != null) {
            this.joint.setUserData(this);
        }
    }

    public abstract Node getNode(EditableEntity forBody);

    public void onDispose() {
        if (joint != null) {
            getGame().getPhysicsWorld().destroyJoint(joint);
            joint = null;
        }
    }

    /**
     * Derives an RGB tint from the joint type's ordinal as three tent curves that peak at
     * different ordinals, and values can leave the 0..1 range. With n = 12 types and ordinal 4:
     * red = 1 - 3*|8-4|/12 = 0, green = 1 - 3*|4-4|/12 = 1, blue = 3*|6-4|/12 - 0.5 = 0.
     */
    protected Vector3f getJointColor() {
        float numJointTypes = JointType.values().length;
        return new Vector3f(
                ((-1f * Math.abs((numJointTypes/3f)*2f - joint.getType().ordinal())/numJointTypes) * 3f + 1f),
                ((-1f * Math.abs((numJointTypes/3f) - joint.getType().ordinal())/numJointTypes) * 3f + 1f),
                (((Math.abs((numJointTypes*0.5f) - joint.getType().ordinal())/numJointTypes) * 3f) - 0.5f)
               );
    }

    @Override
    public boolean isVisible() {
        // A joint is shown only while both joined entities are visible. With no joint there is
        // nothing to hide, so it counts as visible.
        if (joint != null) {
            return ((EditableEntity)joint.getBodyA().getUserData()).isVisible() &&
                    ((EditableEntity)joint.getBodyB().getUserData()).isVisible();
        }
        return true;
    }

    @Override
    public void render(Renderer r) {
        if (isVisible()) {
            r.renderLine(
                    new Vector3f(getJoint().getBodyA().getPosition().x, getJoint().getBodyA().getPosition().y, ((Entity)getJoint().getBodyA().getUserData()).getZPos()),
                    new Vector3f(getJoint().getBodyB().getPosition().x, getJoint().getBodyB().getPosition().y, ((Entity)getJoint().getBodyB().getUserData()).getZPos()),
                    JOINT_LINE_THICKNESS + 2f, new Vector3f(), 1);
            r.renderLine(
                    new Vector3f(getJoint().getBodyA().getPosition().x, getJoint().getBodyA().getPosition().y, ((Entity)getJoint().getBodyA().getUserData()).getZPos()),
                    new Vector3f(getJoint().getBodyB().getPosition().x, getJoint().getBodyB().getPosition().y, ((Entity)getJoint().getBodyB().getUserData()).getZPos()),
                    JOINT_LINE_THICKNESS, new Vector3f(getTint().x, getTint().y, getTint().z), 1);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        // collideConnected is read from the JointDef when the joint is made, so a change rebuilds
        // the joint from the proxy, and setJoint destroys the old one.
        if ("collideConnected".equals(pce.getPropertyName()) && joint != null) {
            if (getJoint() != null) {
                setJoint(getGame().getPhysicsWorld().createJoint(createJointDef(jointProxy)));
            }
        }
    }

}
