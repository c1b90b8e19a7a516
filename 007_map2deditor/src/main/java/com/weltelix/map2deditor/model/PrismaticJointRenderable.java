/*
 * Builds a JBox2D prismatic joint from the property values stored on a PrismaticJointProxy and
 * keeps the joint in step with that proxy. createPrismaticJointRenderable builds the joint
 * definition from the proxy and passes both to the constructor. initializeJointProxy seeds both
 * local anchors at the midpoint between the two bodies. When properties change while the game is
 * paused, updateProperties stops listening, creates a fresh joint in the physics world from the
 * current properties, and then listens again.
 */
package com.weltelix.map2deditor.model;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.projectdata.PropertyUtils;

import java.beans.PropertyChangeEvent;

import javax.vecmath.Vector2f;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.joints.PrismaticJointDef;
import org.openide.nodes.Node;

/**
 * A class that represents a prismatic joint in the scene.
 */
public class PrismaticJointRenderable extends JointRenderable {

    private final PrismaticJointProxy prismaticJointProxy;

    /**
     * Both casts require the JointProxy to be a PrismaticJointProxy. Both of its entities must
     * already have renderables with bodies, because the definition reads them.
     */
    public static PrismaticJointRenderable createPrismaticJointRenderable(Game game, JointProxy jointProxy) {
        return new PrismaticJointRenderable(game, createPrismaticJointDef((PrismaticJointProxy)jointProxy), (PrismaticJointProxy)jointProxy);
    }

    public PrismaticJointRenderable(Game game,
                                    PrismaticJointDef prismaticJointDef,
                                    PrismaticJointProxy prismaticJointProxy) {
        super(game, prismaticJointDef, prismaticJointProxy);
        this.prismaticJointProxy = prismaticJointProxy;
    }

    public static PrismaticJointDef createPrismaticJointDef(PrismaticJointProxy prismaticJointProxy) {
        PrismaticJointDef jointDef = new PrismaticJointDef();

        jointDef.collideConnected = PropertyUtils.getPropertyBoolean(prismaticJointProxy, "collideConnected");

        // Each entity must be an EntityProxy whose renderable already holds a Body.
        jointDef.bodyA = ((EntityProxy)prismaticJointProxy.getEntityA()).getEntityRenderable().getBody();
        jointDef.bodyB = ((EntityProxy)prismaticJointProxy.getEntityB()).getEntityRenderable().getBody();

        Vector2f localAnchor = PropertyUtils.getPropertyVector2f(prismaticJointProxy, "localAnchorA");
        // The anchors and the axis are copied into the definition's existing Vec2 fields.
        jointDef.localAnchorA.set(new Vec2(localAnchor.x, localAnchor.y));

        localAnchor = PropertyUtils.getPropertyVector2f(prismaticJointProxy, "localAnchorB");
        jointDef.localAnchorB.set(new Vec2(localAnchor.x, localAnchor.y));

        Vector2f localAxisA = PropertyUtils.getPropertyVector2f(prismaticJointProxy, "localAxisA");
        jointDef.localAxisA.set(new Vec2(localAxisA.x, localAxisA.y));

        jointDef.enableLimit = PropertyUtils.getPropertyBoolean(prismaticJointProxy, "enableLimit");
        jointDef.lowerTranslation = PropertyUtils.getPropertyFloat(prismaticJointProxy, "lowerTranslation");
        jointDef.upperTranslation = PropertyUtils.getPropertyFloat(prismaticJointProxy, "upperTranslation");
        jointDef.enableMotor = PropertyUtils.getPropertyBoolean(prismaticJointProxy, "enableMotor");
        jointDef.motorSpeed = PropertyUtils.getPropertyFloat(prismaticJointProxy, "motorSpeed");
        jointDef.maxMotorForce = PropertyUtils.getPropertyFloat(prismaticJointProxy, "maxMotorForce");
        // The reference angle is the bodies' relative angle at the moment the definition is built.
        // For example, bodies at 0.5 and 0.2 radians give 0.3, the relative rotation the joint
        // keeps.
        jointDef.referenceAngle = jointDef.bodyB.getAngle() - jointDef.bodyA.getAngle();

        return jointDef;
    }

    public static void initializeJointProxy(PrismaticJointProxy prismaticJointProxy) {
        Body bodyA = ((EntityProxy)prismaticJointProxy.getEntityA()).getEntityRenderable().getBody();
        Body bodyB = ((EntityProxy)prismaticJointProxy.getEntityB()).getEntityRenderable().getBody();

        // add returns a new Vec2, so mulLocal halves that sum and body A's position stays
        // unchanged. Bodies at (0,0) and (4,2) give a midpoint of (2,1), which is then expressed
        // in each body's local frame.
        Vec2 midPoint = bodyA.getPosition().add(bodyB.getPosition()).mulLocal(0.5f);
        Vec2 localAnchorA = bodyA.getLocalPoint(midPoint);
        Vec2 localAnchorB = bodyB.getLocalPoint(midPoint);

        // The anchors are stored as Vector2f properties, which is the form createPrismaticJointDef
        // reads back.
        prismaticJointProxy.setProperty("localAnchorA", new Vector2f(localAnchorA.x, localAnchorA.y));
        prismaticJointProxy.setProperty("localAnchorB", new Vector2f(localAnchorB.x, localAnchorB.y));
    }

    public void updateJointProxy() {
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        if(  "localAnchorA".equals(pce.getPropertyName())
          || "localAnchorB".equals(pce.getPropertyName())
          || "localAxisA".equals(pce.getPropertyName())
          || "enableLimit".equals(pce.getPropertyName())
          || "lowerTranslation".equals(pce.getPropertyName())
          || "upperTranslation".equals(pce.getPropertyName())
          || "enableMotor".equals(pce.getPropertyName())
          || "motorSpeed".equals(pce.getPropertyName())
          || "maxMotorForce".equals(pce.getPropertyName())) {
        } else if ("maxMotorForce".equals(pce.getPropertyName())) {
        }
        // Every event, listed or not, goes on to the superclass handler.
        super.propertyChange(pce);
    }

    @Override
    public void updateProperties() {
        // The joint is rebuilt only while the game is paused; while it runs, property changes
        // leave the current joint in place.
        if (getGame().isPaused()) {
            // stop listening while the joint is rebuilt from the proxy
            prismaticJointProxy.removePropertyChangeListener(this);
            updateJointProxy();
            // The new definition is built from the proxy's current properties and bodies, so the
            // joint reflects the latest edits.
            setJoint(getGame().getPhysicsWorld().createJoint(createPrismaticJointDef(prismaticJointProxy)));
            prismaticJointProxy.addPropertyChangeListener(this, true);
        }
    }

    /**
     * Because this returns null, the prismatic proxy's getJointAnchorRenderable also yields null.
     */
    EditableEntity getAnchorHandle() {
        return null;
    }

    @Override
    public Node getNode() {
        if (prismaticJointProxy == null) {
            return null;
        }
        // Looks up entity A's node through body A's user data, which must be an EntityRenderable;
        // a joint must already be set.
        return prismaticJointProxy.getNode(((EntityRenderable)getJoint().getBodyA().getUserData()).getEntityProxy());
    }

    @Override
    public Node getNode(EditableEntity editableEntity) {
        if (prismaticJointProxy == null) {
            return null;
        }
        // editableEntity must be an EntityRenderable, or the cast throws.
        return prismaticJointProxy.getNode(((EntityRenderable)editableEntity).getEntityProxy());
    }
}
