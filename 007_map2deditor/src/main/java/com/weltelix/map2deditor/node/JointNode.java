/*
 * Base class for the tree nodes of the joints under an entity; the subclasses are chosen by
 * JointNodeFactory according to the joint's type. Renaming and the "collideConnected" flag follow
 * the same undo pattern as EntityNode: register a PropertyChangeUndoable, then write to the joint.
 * Deletion uses DeleteJointUndoable, which removes the joint from the game and from both of its
 * entities. DeleteEntityUndoable reuses that class, reaching it through
 * JointProxy.getNode(entity). Joints cannot be cut or copied, only deleted.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.Joint;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.model.JointProxy;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.PropertyUtils;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.actions.DeleteAction;
import org.openide.awt.UndoRedo;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;

public abstract class JointNode extends BaseNode implements PropertyChangeListener {

    public static final String JOINT_ICON_NAME = "com/weltelix/map2deditor/resources/joint_16x16.png"; //NOI18N
    public static final Image JOINT_ICON = ImageUtilities.loadImage(JOINT_ICON_NAME);

    /**
     * Captures the joint's two entities, the map and the game when constructed, so it still works
     * after the node has left the tree.
     */
    public class DeleteJointUndoable extends AbstractUndoableEdit {

        private final JointProxy jointProxy;

        private Entity entityA = null;

        private Entity entityB = null;

        private Map2D map = null;

        /**
         * Null when the joint has no renderable; then only the two entities' joint lists change.
         */
        private Game game = null;

        public DeleteJointUndoable() {
            this.jointProxy = JointNode.this.jointProxy;

            this.entityA = ((Joint) jointProxy).getEntityA();
            this.entityB = ((Joint) jointProxy).getEntityB();

            MapNode mapNode = JointNode.this.getMapNode();
            if (mapNode != null) {
                this.map = mapNode.getMap();
            }

            if (jointProxy.getJointRenderable() != null) {
                this.game = jointProxy.getJointRenderable().getGame();
            }
        }

        public void deleteJoint() {
            // All three must be set. The map is only checked here and in undo, so a joint whose
            // node had no MapNode ancestor at construction is never removed.
            if (entityA != null && entityB != null && map != null) {
                if (game != null) {
                    // The joint is taken out of the game before it is detached from either entity.
                    game.removeJoint(jointProxy);
                }
                entityA.removeJoint((Joint) jointProxy);
                entityB.removeJoint((Joint) jointProxy);
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            // Redo just repeats the removal done by deleteJoint.
            deleteJoint();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            // The joint is added back to both entities' lists before any game work, so the
            // renderable check below sees the restored data.
            if (entityA != null && entityB != null && map != null) {
                entityA.addJoint((Joint) jointProxy);
                entityB.addJoint((Joint) jointProxy);

                // When both entities of the joint come back with one layer, the joint is added by
                // the undo of the entity that comes back last, once both are in the game.
                if (game != null && jointProxy.getJointRenderable() == null
                        && ((EntityProxy) entityA).getEntityRenderable() != null
                        && ((EntityProxy) entityB).getEntityRenderable() != null) {
                    game.addJoint(jointProxy);
                }
            }

        }

    }

    /**
     * The key given to the constructor must be a JointProxy, or the cast fails with
     * ClassCastException.
     */
    private final JointProxy jointProxy;

    public JointNode(Joint key, Children children) throws IntrospectionException {
        super(children);

        this.jointProxy = (JointProxy) key;
    }

    public Joint getJoint() {
        return (Joint) jointProxy;
    }

    @Override
    public String getName() {
        return getJoint().getName();
    }

    @Override
    public void setName(String name) {
        // As in EntityNode, the old name is read before it changes, so the edit can restore it.
        PropertyChangeUndoable edit = new PropertyChangeUndoable(getJoint(), "name", getJoint().getProperty("name"), name);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
        getJoint().setName(name);
        super.setName(name);
    }

    @Override
    public boolean canCut() {
        return false;
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    @Override
    public boolean canDestroy() {
        return true;
    }

    @Override
    public boolean canRename() {
        return true;
    }

    /**
     * Returns the boxed value from PropertyUtils.
     */
    public Boolean isCollideConnected() {
        return PropertyUtils.getPropertyBoolean(getJoint(), "collideConnected");
    }

    public void setCollideConnected(Boolean collideConnected) {
        PropertyChangeUndoable edit = new PropertyChangeUndoable(getJoint(), "collideConnected", getJoint().getProperty("collideConnected"), collideConnected);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
        getJoint().setProperty("collideConnected", collideConnected);
    }

    @Override
    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
        return JOINT_ICON;
    }

    /**
     * Nearest MapNode ancestor, or null when the node is detached.
     */
    public MapNode getMapNode() {
        Node node = this.getParentNode();
        while (node != null && !(node instanceof MapNode)) {
            node = node.getParentNode();
        }
        return (MapNode) node;
    }

    @Override
    public Action[] getActions(boolean context) {
        return new Action[]{
            DeleteAction.get(DeleteAction.class)
        };
    }

    /**
     * Without a MapNode ancestor nothing is deleted. Otherwise the edit is registered first and
     * then deleteJoint performs the removal.
     */
    @Override
    public void destroy() throws IOException {
        MapNode mapNode = getMapNode();
        if (mapNode != null) {
            DeleteJointUndoable undoable = new DeleteJointUndoable();
            ((UndoRedo.Manager) mapNode.getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));

            undoable.deleteJoint();
        }
    }

    /**
     * Marks the map modified, re-announces the name on a "name" change, and re-announces the
     * property sets on every event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        MapNode mapNode = getMapNode();
        if (mapNode != null) {
            mapNode.setMapModified();
        }

        if (evt.getPropertyName().equals("name")) {
            this.fireNameChange(null, null);
        }
        this.firePropertySetsChange(null, this.getPropertySets());
    }
}
