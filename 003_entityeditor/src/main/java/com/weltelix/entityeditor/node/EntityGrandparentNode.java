/*
 * Shows an ancestor entity, two or more levels above the edited one, as a tree node that cannot be
 * edited in place. EntityGrandparentNodeFactory builds each node with another factory as its
 * children, so each node lists its own parent and the chain grows one level per node. The node
 * listens to its EntityDef and rebuilds its property sheet on any change. Its only action opens
 * the entity's file.
 */
package com.weltelix.entityeditor.node;

import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.propertieseditor.PropertiesViewer;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;

public class EntityGrandparentNode extends AbstractNode implements PropertyChangeListener {

    private final EntityDef entityDef;

    /**
     * Opens the entity definition in whatever editor the platform provides for its file. Nothing
     * happens when the entity has no file object, and a failed DataObject lookup is only logged.
     */
    private class Edit extends AbstractAction {

	public Edit() {
	    putValue(NAME, "Edit");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    try {
		FileObject fo = entityDef.getFileObject();
		if (fo != null) {
		    DataObject dob = DataObject.find(fo);
		    if (dob != null) {
			dob.getLookup().lookup(OpenCookie.class).open();
		    }
		}
	    } catch (DataObjectNotFoundException ex) {
		Exceptions.printStackTrace(ex);
	    }

	}
    }

    public EntityGrandparentNode(EntityDef key, Children children) throws IntrospectionException {
	super(children);
	this.entityDef = key;

    }

    public EntityDef getEntityDef() {
	return entityDef;
    }

    @Override
    public String getName() {
	// The prefix marks the node as an ancestor, so a relative path "units/tank" is shown as
	// "(parent) units/tank".
	return "(parent) " + entityDef.getRelativePath();
    }

    @Override
    public Action[] getActions(boolean context) {
	return new Action[]{new Edit()};
    }

    @Override
    public Image getOpenedIcon(int type) {
	return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
	return EntityNode.ENTITY_ICON;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	// Any change to the EntityDef, whatever the property name, republishes all property sets so
	// the shown values stay current.
	firePropertySetsChange(null, getPropertySets());
    }

    @Override
    protected Sheet createSheet() {
	Sheet sheet = Sheet.createDefault();
	Sheet.Set set = Sheet.createPropertiesSet();
	set.setDisplayName("Properties");

	sheet.put(set);

	try {
	    // Each property here passes null as its setter, so the sheet is read-only. If a getter is
	    // missing, the NoSuchMethodException is printed and only the properties added before it
	    // appear.
	    PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection<>(entityDef, String.class, "getName", null);
	    nameProp.setName("name");
	    nameProp.setValue("suppressCustomEditor", true);
	    set.put(nameProp);

	    PropertySupport.Reflection<String> parentRefProp = new PropertySupport.Reflection<>(entityDef, String.class, "getParentRef", null);
	    parentRefProp.setName("parentRef");
	    parentRefProp.setValue("suppressCustomEditor", true);
	    set.put(parentRefProp);

	    // Reads the node's own getEntityDef and shows it through PropertiesViewer, while
	    // EntityNode uses PropertiesEditor.
	    PropertySupport.Reflection<Properties> propertiesProp = new PropertySupport.Reflection<>(this, Properties.class, "getEntityDef", null);
	    propertiesProp.setName("properties");
	    propertiesProp.setPropertyEditorClass(PropertiesViewer.class);
	    set.put(propertiesProp);

	} catch (NoSuchMethodException ex) {
	    ex.printStackTrace();
	}

	return sheet;
    }
}
