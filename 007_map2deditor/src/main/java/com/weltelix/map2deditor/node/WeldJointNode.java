/*
 * Tree node for a weld joint whose property sheet lists the joint's id, name, collideConnected
 * flag and custom properties. It has no local anchor entry.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.entitydata.Joint;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;

import java.awt.Image;
import java.beans.IntrospectionException;

import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.ImageUtilities;

public class WeldJointNode extends JointNode {

    public static final String JOINT_ICON_NAME = "com/weltelix/map2deditor/resources/jointWeld_16x16.png";
    public static final Image JOINT_ICON = ImageUtilities.loadImage(JOINT_ICON_NAME);

    public WeldJointNode(Joint key, Children children) throws IntrospectionException {
        super(key, children);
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
            // The id is bound to the joint with no setter, so it is read-only, while name and
            // collideConnected resolve their accessors on this node.
            PropertySupport.Reflection<Integer> idProp = new PropertySupport.Reflection(getJoint(), Integer.class, "getId", null);
            idProp.setName("id");
            set.put(idProp);

            PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection(this, String.class, "getName", "setName");
            nameProp.setName("name");
            // suppressCustomEditor limits the name to inline editing.
            nameProp.setValue("suppressCustomEditor", true);
            set.put(nameProp);

            PropertySupport.Reflection<Boolean> collisionProp = new PropertySupport.Reflection(this, Boolean.class, "isCollideConnected", "setCollideConnected");
            collisionProp.setName("collideConnected");
            set.put(collisionProp);

            // The custom properties come from the joint with no setter, so changes are made inside
            // PropertiesEditor.
            PropertySupport.Reflection<Properties> propertiesProp = new PropertySupport.Reflection(getJoint(), Properties.class, "getProperties", null);
            propertiesProp.setName("properties");
            propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
            set.put(propertiesProp);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return sheet;
    }

}
