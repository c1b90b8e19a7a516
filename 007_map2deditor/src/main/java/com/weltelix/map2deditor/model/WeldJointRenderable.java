package com.weltelix.map2deditor.model;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.projectdata.PropertyUtils;

import java.beans.PropertyChangeEvent;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.joints.WeldJoint;
import org.jbox2d.dynamics.joints.WeldJointDef;
import org.openide.nodes.Node;

/**
 * A class that represents a weld joint in the scene. The weld data holds no anchors: the bodies
 * are welded as they are placed when the joint is built, so the joint is rebuilt whenever either
 * entity is moved or turned while paused. It has no handles.
 */
public class WeldJointRenderable extends JointRenderable {

    private final WeldJointProxy weldJointProxy;

    public static WeldJointRenderable createWeldJointRenderable(Game game, JointProxy jointProxy) {
        // The proxy must be a WeldJointProxy, or the casts throw ClassCastException.
        return new WeldJointRenderable(game, createWeldJointDef((WeldJointProxy)jointProxy), (WeldJointProxy)jointProxy);
    }

    public WeldJointRenderable(Game game, WeldJointDef weldJointDef, WeldJointProxy weldJointProxy) {
        super(game, weldJointDef, weldJointProxy);
        this.weldJointProxy = weldJointProxy;
    }

    /**
     * Both entities must already have renderables with bodies, because the bodies are read here.
     * The weld point is the midpoint between the two body positions.
     */
    public static WeldJointDef createWeldJointDef(WeldJointProxy weldJointProxy) {
        WeldJointDef jointDef = new WeldJointDef();

        Body bodyA = ((EntityProxy)weldJointProxy.getEntityA()).getEntityRenderable().getBody();
        Body bodyB = ((EntityProxy)weldJointProxy.getEntityB()).getEntityRenderable().getBody();
        // add returns a new vector, so mulLocal leaves body A's position alone. Bodies at (0, 0)
        // and (4, 2) are welded at (2, 1).
        Vec2 midPoint = bodyA.getPosition().add(bodyB.getPosition()).mulLocal(0.5f);
        jointDef.initialize(bodyA, bodyB, midPoint);

        jointDef.collideConnected = PropertyUtils.getPropertyBoolean(weldJointProxy, "collideConnected");
        // In Box2D a frequency of 0 makes the weld rigid; above 0 it is soft, damped by
        // dampingRatio.
        jointDef.frequencyHz = PropertyUtils.getPropertyFloat(weldJointProxy, "frequencyHz");
        jointDef.dampingRatio = PropertyUtils.getPropertyFloat(weldJointProxy, "dampingRatio");

        return jointDef;
    }

    /**
     * Nothing is stored: a weld joint keeps no anchors or lengths, it is built from where the
     * bodies are.
     */
    public static void initializeJointProxy(WeldJointProxy weldJointProxy) {
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        // Null before the joint is built; then only the superclass sees the event.
        WeldJoint joint = (WeldJoint)getJoint();

        if (joint != null) {
            if (pce.getSource() == weldJointProxy) {
                if ("frequencyHz".equals(pce.getPropertyName())) {
                    joint.setFrequency(PropertyUtils.getPropertyFloat(weldJointProxy, "frequencyHz"));
                } else if ("dampingRatio".equals(pce.getPropertyName())) {
                    joint.setDampingRatio(PropertyUtils.getPropertyFloat(weldJointProxy, "dampingRatio"));
                }
            } else if ((pce.getSource() == weldJointProxy.getEntityA() || pce.getSource() == weldJointProxy.getEntityB())
                    && ("position".equals(pce.getPropertyName()) || "angle".equals(pce.getPropertyName()))) {
                // re-weld the bodies where they now are
                updateProperties();
            }
        }
        // The superclass gets every event, whether handled above or not.
        super.propertyChange(pce);
    }

    @Override
    public void updateProperties() {
        // The joint is rebuilt only while the game is paused; while running the bodies are held
        // by the joint as it is.
        if (getGame().isPaused()) {
            // A new joint is made from where the bodies are now.
            setJoint(getGame().getPhysicsWorld().createJoint(createWeldJointDef(weldJointProxy)));
        }
    }

    @Override
    public Node getNode() {
        if (weldJointProxy == null) {
            return null;
        }
        // Looks up the node for entity A, found through the joint's body A user data, which must
        // be an EntityRenderable.
        return weldJointProxy.getNode(((EntityRenderable)getJoint().getBodyA().getUserData()).getEntityProxy());
    }

    @Override
    public Node getNode(EditableEntity editableEntity) {
        if (weldJointProxy == null) {
            return null;
        }
        // The given entity must be an EntityRenderable.
        return weldJointProxy.getNode(((EntityRenderable)editableEntity).getEntityProxy());
    }
}
