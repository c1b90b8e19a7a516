/*
 * Shows an association joint in the property sheet as three rows. The id is read straight from the
 * joint and cannot be edited. The name goes through this node's own getName and setName. The
 * joint's free-form properties are shown through PropertiesEditor.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.entitydata.Joint;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;

import java.beans.IntrospectionException;

import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

/**
 * Node for an association joint, which links two entities without any physics. Its sheet has the
 * id, the name and the free-form properties; it keeps the plain joint icon.
 */
public class AssociationJointNode extends JointNode {

    public AssociationJointNode(Joint key, Children children) throws IntrospectionException {
        super(key, children);
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setDisplayName("Properties");
        sheet.put(set);
        try {
            // A null setter makes the id row read-only.
            PropertySupport.Reflection<Integer> idProp = new PropertySupport.Reflection(getJoint(), Integer.class, "getId", null);
            idProp.setName("id");
            set.put(idProp);

            PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection(this, String.class, "getName", "setName");
            nameProp.setName("name");
            // This NetBeans hint hides the "..." button, so the name is edited inline only.
            nameProp.setValue("suppressCustomEditor", true);
            set.put(nameProp);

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
