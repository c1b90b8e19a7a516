/*
 * Root tree node for a Map2D that shows the map's name, background colour, gravity and custom
 * properties on the property sheet. Sheet entries call this node's getters and setters by
 * reflection. Each setter first records a PropertyChangeUndoable holding the value read from the
 * map and the new value, posts it to the editor's UndoRedo.Manager, and only then writes the map.
 * On a property change notification the node marks the map modified, re-announces a new name and
 * makes the sheet reread its values.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Map2DEditorTopComponent;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;
import com.weltelix.utils.Vector2fPropertyEditor;
import com.weltelix.utils.Vector3fPropertyEditor;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.UndoableEditEvent;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.openide.awt.UndoRedo;
import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.ImageUtilities;

public class MapNode extends BaseNode implements PropertyChangeListener {

    public static final String MAP_ICON_NAME = "com/weltelix/map2deditor/resources/mapIcon_16x16.png";
    public static final Image MAP_ICON = ImageUtilities.loadImage(MAP_ICON_NAME);

    private final Map2DEditorTopComponent mapEditor;
    private final Map2D map;

    /**
     * The node starts with an empty Children.Array.
     */
    public MapNode(Map2DEditorTopComponent mapEditor, Map2D key) throws IntrospectionException {
        super(new Children.Array());
        this.mapEditor = mapEditor;
        this.map = key;
    }

    public Map2DEditorTopComponent getMapEditor() {
        return mapEditor;
    }

    @Override
    public String getName() {
        // The name is read from the map on every call rather than stored in the node.
        return map.getName();
    }

    @Override
    public void setName(String s) {
        // The old name must be read before map.setName runs. Otherwise the edit would hold the new
        // value twice and undo would change nothing.
        PropertyChangeUndoable edit = new PropertyChangeUndoable(map, "name",
                map.getProperty("name"), s);
        ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(
                new UndoableEditEvent(this, edit));
        map.setName(s);
        // The map is written first, and then the name is passed on to the base node
        // implementation.
        super.setName(s);
    }

    public Vector3f getBgColor() {
        // The colour is read through PropertyUtils from the map's "bgColor" entry, the same key
        // that the setter and its undo edit use.
        return PropertyUtils.getPropertyVector3f(map, "bgColor");
    }

    public void setBgColor(Vector3f color) {
        // This follows the same order as setName: capture the old value, post the edit, then
        // replace the map property.
        PropertyChangeUndoable edit = new PropertyChangeUndoable(map, "bgColor",
                map.getProperty("bgColor"), color);
        ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(
                new UndoableEditEvent(this, edit));
        map.setProperty("bgColor", color);
    }

    public Vector2f getGravity() {
        return PropertyUtils.getPropertyVector2f(map, "gravity");
    }

    /**
     * Gravity is stored under the "gravity" key, and undo and redo restore it through
     * PropertyChangeUndoable with that key.
     */
    public void setGravity(Vector2f gravity) {
        PropertyChangeUndoable edit = new PropertyChangeUndoable(map, "gravity",
                map.getProperty("gravity"), gravity);
        ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(
                new UndoableEditEvent(this, edit));
        map.setProperty("gravity", gravity);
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
        return false;
    }

    @Override
    public boolean canRename() {
        // The map node may be renamed, unlike the layers node. A rename ends in setName above, so
        // it is undoable.
        return true;
    }

    @Override
    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
        return MAP_ICON;
    }

    public Map2D getMap() {
        return map;
    }

    public void setMapModified() {
        mapEditor.setMapModified();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        setMapModified();
        // A name change is re-announced with a null old name so that views showing this node
        // refresh their label.
        if (evt.getPropertyName().equals("name")) {
            fireNameChange(null, (String)evt.getNewValue());
        }
        // Handing over freshly built property sets makes an open sheet show values that changed
        // outside it, for example through undo.
        firePropertySetsChange(null, getPropertySets());
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setDisplayName("Properties");
        sheet.put(set);
        try {
            // The entry binds by method name to getName and setName on this node.
            // suppressCustomEditor hides the custom editor button, so the name is edited inline
            // only.
            PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection(this, String.class, "getName", "setName");
            nameProp.setName("name");
            nameProp.setValue("suppressCustomEditor", true);
            set.put(nameProp);

            PropertySupport.Reflection<Vector3f> colorProp = new PropertySupport.Reflection(this, Vector3f.class, "getBgColor", "setBgColor");
            colorProp.setName("bgColor");
            colorProp.setPropertyEditorClass(Vector3fPropertyEditor.class);
            set.put(colorProp);

            PropertySupport.Reflection<Vector2f> gravityProp = new PropertySupport.Reflection(this, Vector2f.class, "getGravity", "setGravity");
            gravityProp.setName("gravity");
            gravityProp.setPropertyEditorClass(Vector2fPropertyEditor.class);
            set.put(gravityProp);

            // This entry is bound to the map itself with no setter, so it is read-only as a sheet
            // property, and changes happen inside PropertiesEditor.
            PropertySupport.Reflection<Properties> propertiesProp = new PropertySupport.Reflection(map, Properties.class, "getProperties", null);
            propertiesProp.setName("properties");
            propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
            set.put(propertiesProp);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return sheet;
    }

}
