/*
 * Draws an association joint as a straight line between the body positions of its two entities,
 * each end at that entity's z position. Both ends are read from the proxy's entities on every
 * render, so the line follows the bodies without keeping any state of its own. Update does
 * nothing, and property changes go only to the base class. Nodes are looked up in the proxy's
 * per-entity map.
 */
package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.render.Renderer;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;

import java.beans.PropertyChangeEvent;

import javax.vecmath.Vector3f;

import org.openide.nodes.Node;

/**
 * Renders an association joint as a line between its two entities.
 */
public class AssociationJointRenderable extends JointRenderable {
    private final AssociationJointProxy associationJointProxy;
    
    /**
     * Factory that takes the general joint proxy; the cast requires an association joint proxy and
     * throws ClassCastException otherwise.
     */
    public static AssociationJointRenderable createAssociationJointRenderable(Game game, JointProxy jointProxy) {
        return new AssociationJointRenderable(game,(AssociationJointProxy)jointProxy);
    }
    public AssociationJointRenderable(Game game, AssociationJointProxy associationJointProxy) {
        super(game, null,associationJointProxy);
        this.associationJointProxy = associationJointProxy;        
    }
    
    @Override
    protected Vector3f getJointColor() {
        // A new vector is built on each call, so changing a returned color does not affect later
        // calls.
        return new Vector3f(1f, 1f, 1f);
    }
    
    @Override
    public void update(double elapsedTime) {
        // Nothing to update.
    }
    
    /**
     * Each end takes x and y from the entity's body position and z from its renderable; both
     * entities must be entity proxies with a renderable and a body, or the casts and calls fail.
     */
    @Override
    public void render(Renderer renderer) {
        if (isVisible()) {
            // Draw the association joint.
            renderer.renderLine(
                new Vector3f(
                        ((EntityProxy)associationJointProxy.getEntityA()).getEntityRenderable().getBody().getPosition().x,
                        ((EntityProxy)associationJointProxy.getEntityA()).getEntityRenderable().getBody().getPosition().y,
                        ((EntityProxy)associationJointProxy.getEntityA()).getEntityRenderable().getZPos()),
                new Vector3f(
                        ((EntityProxy)associationJointProxy.getEntityB()).getEntityRenderable().getBody().getPosition().x,
                        ((EntityProxy)associationJointProxy.getEntityB()).getEntityRenderable().getBody().getPosition().y,
                        ((EntityProxy)associationJointProxy.getEntityB()).getEntityRenderable().getZPos()),
                3f,
                new Vector3f(),
                1f);
            // Uses the same endpoints as the line above, with 1f in place of 3f and the base class
            // tint in place of the zero vector, and is drawn after it.
            renderer.renderLine(
                new Vector3f(
                        ((EntityProxy)associationJointProxy.getEntityA()).getEntityRenderable().getBody().getPosition().x,
                        ((EntityProxy)associationJointProxy.getEntityA()).getEntityRenderable().getBody().getPosition().y,
                        ((EntityProxy)associationJointProxy.getEntityA()).getEntityRenderable().getZPos()),
                new Vector3f(
                        ((EntityProxy)associationJointProxy.getEntityB()).getEntityRenderable().getBody().getPosition().x,
                        ((EntityProxy)associationJointProxy.getEntityB()).getEntityRenderable().getBody().getPosition().y,
                        ((EntityProxy)associationJointProxy.getEntityB()).getEntityRenderable().getZPos()),
                1f,
                new Vector3f(super.getTint().x,super.getTint().y,super.getTint().z),
                1f);
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        super.propertyChange(pce);
        // We don't react.
    }
    
    @Override
    public Node getNode() {
        // A renderable built with a null proxy has no node.
        if (associationJointProxy == null) {
            return null;
        }
        // Resolves the node of entity A from the proxy, since an association has no physics joint.
        return associationJointProxy.getNode(associationJointProxy.getEntityA());
    }
    
    @Override
    public Node getNode(EditableEntity editableEntity) {
        if (associationJointProxy == null) {
            return null;
        }
        // The editable entity must be an entity renderable; its entity proxy is the key under
        // which the proxy stored that end's node.
        return associationJointProxy.getNode(((EntityRenderable)editableEntity).getEntityProxy());
    }
}
