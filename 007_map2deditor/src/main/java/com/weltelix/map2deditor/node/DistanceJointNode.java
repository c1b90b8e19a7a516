/*
 * Exposes a distance joint in the tree and on a property sheet, with its id, name,
 * collide-connected flag, the anchor for the parent entity's side and its free-form properties.
 * The anchor getter and setter cast the parent node to EntityNode, so this node must sit under an
 * entity node. Setting the anchor first records an undoable edit with the map editor's undo
 * manager, then writes the value into the joint.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.entitydata.DistanceJoint;
import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.Joint;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;
import com.weltelix.utils.Vector2fPropertyEditor;

import java.awt.Image;
import java.beans.IntrospectionException;

import javax.swing.event.UndoableEditEvent;
import javax.vecmath.Vector2f;

import org.openide.awt.UndoRedo;
import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.ImageUtilities;

/**
 * Node for a distance joint. Its anchor property shows the local anchor that belongs to the
 * entity whose node is the parent.
 */
public class DistanceJointNode extends JointNode {

    public static final String JOINT_ICON_NAME = "com/weltelix/map2deditor/resources/jointDistance_16x16.png";
    public static final Image JOINT_ICON = ImageUtilities.loadImage(JOINT_ICON_NAME);

    public DistanceJointNode(Joint key, Children children) throws IntrospectionException {
        super(key, children);
    }

    public Vector2f getLocalAnchor() {
        // A parent that is not an EntityNode throws a ClassCastException here.
        Entity e = ((EntityNode)getParentNode()).getEntity();
        return ((DistanceJoint)getJoint()).getLocalAnchorForEntity(e);
    }

    public void setLocalAnchor(Vector2f localAnchor) {
        Entity e = ((EntityNode)getParentNode()).getEntity();
        // Identity check: any entity other than entity A, even one attached to neither side,
        // writes localAnchorB.
        if (e==getJoint().getEntityA()) {
            // The edit reads the old value from the joint before setProperty below overwrites it;
            // swapping the order would record the new value as the old one, and undo would change
            // nothing.
            PropertyChangeUndoable edit = new PropertyChangeUndoable(getJoint(), "localAnchorA",
                    getJoint().getProperty("localAnchorA"), localAnchor);
            ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(
                    new UndoableEditEvent(this, edit));
            getJoint().setProperty("localAnchorA", localAnchor);
        } else {
            PropertyChangeUndoable edit = new PropertyChangeUndoable(getJoint(), "localAnchorB",
                    getJoint().getProperty("localAnchorB"), localAnchor);
            ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(
                    new UndoableEditEvent(this, edit));
            getJoint().setProperty("localAnchorB", localAnchor);
        }
    }

    @Override
    public Image getIcon(int type) {
        return JOINT_ICON;
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setDisplayName("Properties");
        sheet.put(set);
        try {
            // A null setter name makes the id read-only.
            PropertySupport.Reflection<Integer> idProp = new PropertySupport.Reflection(getJoint(), Integer.class, "getId", null);
            idProp.setName("id");
            set.put(idProp);

            PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection(this, String.class, "getName", "setName");
            nameProp.setName("name");
            // This hint keeps the name to inline text editing, without the custom editor dialog.
            nameProp.setValue("suppressCustomEditor", true);
            set.put(nameProp);

            PropertySupport.Reflection<Boolean> collisionProp = new PropertySupport.Reflection(this, Boolean.class, "isCollideConnected", "setCollideConnected");
            collisionProp.setName("collideConnected");
            set.put(collisionProp);

            // The anchor goes through this node rather than the joint, so an edit passes through
            // setLocalAnchor and becomes undoable.
            PropertySupport.Reflection<Vector2f> anchorProp = new PropertySupport.Reflection(this, Vector2f.class, "getLocalAnchor", "setLocalAnchor");
            anchorProp.setName("localAnchor");
            anchorProp.setPropertyEditorClass(Vector2fPropertyEditor.class);
            set.put(anchorProp);

            // Length, frequency and damping are edited as free-form properties.
            PropertySupport.Reflection<Properties> propertiesProp = new PropertySupport.Reflection(getJoint(), Properties.class, "getProperties", null);
            propertiesProp.setName("properties");
            propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
            set.put(propertiesProp);
        } catch (NoSuchMethodException ex) {
            // A missing method stops the rest of the properties from being added; the sheet still
            // comes back holding those put before the failure.
            ex.printStackTrace();
        }
        return sheet;
    }

}
