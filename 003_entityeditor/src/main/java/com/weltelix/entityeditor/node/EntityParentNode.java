/*
 * Shows the direct parent of the edited entity as a tree node beneath the EntityNode.
 * EntityParentNodeFactory creates it with an EntityGrandparentNodeFactory as its children, so the
 * rest of the ancestor chain hangs below it. Its properties are read-only and refresh on any
 * change to the parent's EntityDef. Besides opening the parent's file, it can detach the parent
 * from the edited entity as one undoable step.
 */
package com.weltelix.entityeditor.node;

import com.weltelix.entityeditor.EntityEditorTopComponent;
import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.propertieseditor.PropertiesViewer;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;

import org.openide.awt.UndoRedo;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;

public class EntityParentNode extends AbstractNode implements PropertyChangeListener {

    private final EntityDef entityDef;

    /**
     * Opens the parent's definition file in its editor. A missing file object does nothing, and a
     * DataObject lookup failure is only logged.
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

    /**
     * Removes the parent link from the entity that owns this node, not from the parent entity this
     * node shows.
     */
    private class Delete extends AbstractAction {

	public Delete() {
	    putValue(NAME, "Delete");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    // The node must sit directly under an EntityNode; any other parent makes the cast fail.
	    EntityNode entityNode = (EntityNode) getParentNode();
	    EntityDef entityResource = entityNode.getEntityDef();
	    EntityEditorTopComponent entityEditor = entityNode.getEntityEditor();
	    // One undoable edit records the old "parentRef" and "parent" values, both going to null,
	    // so a single undo restores both. It is registered before the values are cleared, so the
	    // old values are captured.
	    PropertyChangeUndoable edit = new PropertyChangeUndoable(entityResource, "parentRef", entityResource.getProperty("parentRef"), null);
	    edit.add("parent", entityResource.getProperty("parent"), null);
	    ((UndoRedo.Manager) entityEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
	    // Clears the resolved parent and then the reference. Listeners watching "parentRef", such
	    // as the child factories, can then rebuild without this node.
	    entityResource.setParent(null);
	    entityResource.setParentRef(null);
	}
    }

    public EntityParentNode(EntityDef key, Children children) throws IntrospectionException {
	super(children);
	this.entityDef = key;

    }

    public EntityDef getEntityDef() {
	return entityDef;
    }

    @Override
    public String getName() {
	// Same prefix as ancestor nodes, e.g. "(parent) units/tank".
	return "(parent) " + entityDef.getRelativePath();
    }

    @Override
    public Action[] getActions(boolean context) {
	// Delete appears only here and not on grandparent nodes, because only the direct parent link
	// belongs to the edited entity.
	return new Action[]{new Edit(), new Delete()};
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
	// Any change to the parent's EntityDef republishes the property sets.
	firePropertySetsChange(null, getPropertySets());
    }

    @Override
    protected Sheet createSheet() {
	Sheet sheet = Sheet.createDefault();
	Sheet.Set set = Sheet.createPropertiesSet();
	set.setDisplayName("Properties");

	sheet.put(set);

	try {
	    // Getters only, with null setters, so the parent cannot be edited here. A missing getter
	    // is printed and cuts the set short.
	    PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection<>(entityDef, String.class, "getName", null);
	    nameProp.setName("name");
	    nameProp.setValue("suppressCustomEditor", true);
	    set.put(nameProp);

	    PropertySupport.Reflection<String> parentRefProp = new PropertySupport.Reflection<>(entityDef, String.class, "getParentRef", null);
	    parentRefProp.setName("parentRef");
	    parentRefProp.setValue("suppressCustomEditor", true);
	    set.put(parentRefProp);

	    // Shown through PropertiesViewer, so the parent's free-form properties are visible but not
	    // editable from this node.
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
