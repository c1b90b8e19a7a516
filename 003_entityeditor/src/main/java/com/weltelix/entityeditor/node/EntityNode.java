/*
 * Tree node for the entity open in the editor, exposing its name, parentRef, size, scale and
 * free-form properties on a property sheet. Size and scale are linked: size is the base size of
 * the entity's model or image multiplied by the "scale" property. Setting either one stores a new
 * scale after registering an undoable edit with the editor's undo manager. Any change reported by
 * the EntityDef marks the editor modified and refreshes the sheet.
 */
package com.weltelix.entityeditor.node;

import com.weltelix.entityeditor.EntityEditorTopComponent;
import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.modelexplorer.api.ModelExplorer;
import com.weltelix.modelexplorer.api.ModelResource;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;
import com.weltelix.utils.Vector2fPropertyEditor;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.event.UndoableEditEvent;
import javax.vecmath.Vector2f;

import org.openide.awt.UndoRedo;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;

public class EntityNode extends AbstractNode implements PropertyChangeListener {

    public static final String ENTITY_ICON_NAME = "com/weltelix/entitydata/resources/entityIcon_16x16.png";
    /**
     * Loaded once when the class is initialised and shared by the parent and grandparent node
     * classes as their icon.
     */
    public static final Image ENTITY_ICON;

    static {
	ENTITY_ICON = ImageUtilities.loadImage(ENTITY_ICON_NAME);
    }

    private final EntityEditorTopComponent entityEditor;
    private final EntityDef entityDef;

    public EntityNode(EntityEditorTopComponent entityEditor, EntityDef key, Children children) throws IntrospectionException {
	super(children);
	this.entityEditor = entityEditor;
	this.entityDef = key;
    }

    public EntityDef getEntityDef() {
	return entityDef;
    }

    public EntityEditorTopComponent getEntityEditor() {
	return entityEditor;
    }

    @Override
    public String getName() {
	return entityDef.getRelativePath();
    }

    /**
     * Base size before scaling, read from the entity's "modelRef" model if it resolves, otherwise
     * from its "imageRef" image's normalized size. With neither, or if reading the image throws
     * IOException, it stays 1×1, so size then equals scale. A new vector is returned each call, so
     * callers may change it.
     */
    private Vector2f getModelSize() {
	Vector2f result = new Vector2f(1, 1);
	ModelResource modelResource = ModelExplorer.instance().getModel(entityEditor.getProject(), (String) entityDef.getProperty("modelRef"));
	if (modelResource != null) {
	    result.set(((Model2D) modelResource.getModel()).getWidth(), ((Model2D) modelResource.getModel()).getHeight());
	} else {
	    com.weltelix.imageexplorer.api.Image image = ImageExplorer.instance().getImage(entityEditor.getProject(), (String) entityDef.getProperty("imageRef"));
	    if (image != null) {
		try {
		    result.set(image.getNormalizedSize());
		} catch (IOException ex) {
		    Exceptions.printStackTrace(ex);
		}
	    }
	}
	return result;
    }

    public Vector2f getSize() {
	// Scales the base size per axis, for example a 2×4 model with scale 3×0.5 gives size 6×2.
	Vector2f result = getModelSize();
	Vector2f scale = getScale();
	result.x *= scale.x;
	result.y *= scale.y;
	return result;
    }

    /**
     * Inverts getSize per axis: with a 2×4 base, a requested size of 6×2 stores scale 3×0.5. A
     * zero base dimension makes that axis infinite or NaN under float division.
     */
    public void setSize(Vector2f size) {
	Vector2f scale = new Vector2f(1, 1);
	Vector2f baseSize = getModelSize();
	scale.x = size.x / baseSize.x;
	scale.y = size.y / baseSize.y;
	setScale(scale);
    }

    public Vector2f getScale() {
	return PropertyUtils.getPropertyVector2f(entityDef, "scale");
    }

    public void setScale(Vector2f scale) {
	// The old scale is read for the undo edit before setProperty runs. Reversing the order would
	// record the new value as the old one, and undo would do nothing.
	PropertyChangeUndoable edit = new PropertyChangeUndoable(entityDef, "scale", entityDef.getProperty("scale"), scale);
	((UndoRedo.Manager) entityEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
	entityDef.setProperty("scale", scale);
    }

    @Override
    public boolean canRename() {
	// The name comes from the entity's relative path, so renaming through the node is refused.
	return false;
    }

    @Override
    public Image getOpenedIcon(int type) {
	return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
	return ENTITY_ICON;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	// Any property event counts as an edit of the open entity, and the sheet is rebuilt so derived
	// values such as size follow a scale change.
	entityEditor.setEntityModified();
	firePropertySetsChange(null, getPropertySets());
    }

    @Override
    protected Sheet createSheet() {
	Sheet sheet = Sheet.createDefault();
	Sheet.Set set = Sheet.createPropertiesSet();
	set.setDisplayName("Properties");

	sheet.put(set);

	try {
	    // Name is read from this node, not from the EntityDef as in the parent nodes, so it shows
	    // the relative path.
	    PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection<>(this, String.class, "getName", null);
	    nameProp.setName("name");
	    nameProp.setValue("suppressCustomEditor", true);
	    set.put(nameProp);

	    PropertySupport.Reflection<String> parentRefProp = new PropertySupport.Reflection<>(entityDef, String.class, "getParentRef", null);
	    parentRefProp.setName("parentRef");
	    parentRefProp.setValue("suppressCustomEditor", true);
	    set.put(parentRefProp);

	    // Size and scale both store through setScale, so either edit goes on the undo stack.
	    PropertySupport.Reflection<Vector2f> sizeProp = new PropertySupport.Reflection<>(this, Vector2f.class, "getSize", "setSize");
	    sizeProp.setName("size");
	    sizeProp.setPropertyEditorClass(Vector2fPropertyEditor.class);
	    set.put(sizeProp);

	    PropertySupport.Reflection<Vector2f> scaleProp = new PropertySupport.Reflection<>(this, Vector2f.class, "getScale", "setScale");
	    scaleProp.setName("scale");
	    scaleProp.setPropertyEditorClass(Vector2fPropertyEditor.class);
	    set.put(scaleProp);

	    // Unlike the parent nodes, the properties are shown with PropertiesEditor, which allows
	    // editing.
	    PropertySupport.Reflection<Properties> propertiesProp = new PropertySupport.Reflection<>(this, Properties.class, "getEntityDef", null);
	    propertiesProp.setName("properties");
	    propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
	    set.put(propertiesProp);

	} catch (NoSuchMethodException ex) {
	    ex.printStackTrace();
	}

	return sheet;
    }
}
