/*
 * Presents one map camera as a tree node whose sheet edits its name, active flag, position,
 * orientation, projection and viewport size. Each setter builds a PropertyChangeUndoable from the
 * current value and posts it to the undo manager of the editor reached through the enclosing
 * MapNode. Only then does it write the property. Deleting goes through DeleteCameraUndoable, which
 * removes the camera from the map and deregisters its renderable; undo puts both back. The node
 * listens to its camera, and every change marks the map modified and rebuilds the sheet.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.map2ddata.Camera;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.model.CameraProxy;
import com.weltelix.map2deditor.model.CameraRenderable;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;
import com.weltelix.utils.Vector2fPropertyEditor;
import com.weltelix.utils.Vector3fPropertyEditor;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.openide.actions.DeleteAction;
import org.openide.awt.UndoRedo;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.ImageUtilities;

/**
 * Tree node for one camera of the map. Every edit made through it is posted to the map editor's
 * undo manager first and then applied. Setting "active" makes this camera the map's active one,
 * which moves the editor's view to it.
 */
public class CameraNode extends BaseNode {

    /**
     * Loaded once with the class and used for both the closed and the opened state.
     */
    public static final String CAMERA_ICON_NAME = "com/weltelix/map2deditor/resources/cameraIcon_16x16.png";
    public static final Image CAMERA_ICON = ImageUtilities.loadImage(CAMERA_ICON_NAME);

    /**
     * Deletes the camera from the map and its renderable from the game. Everything is captured at
     * construction, while the node is still attached to its map.
     */
    public class DeleteCameraUndoable extends AbstractUndoableEdit {

        private final Camera camera;
        private final CameraRenderable cameraRenderable;
        /**
         * Stays null when the node had no MapNode ancestor at construction, and then delete and
         * undo do nothing.
         */
        private Map2D map = null;
        /**
         * The camera's position in the map's list, used on undo to reinsert it at the same place.
         */
        private int cameraIndex = 0;
        /**
         * Kept as the raw stored Object, so undo writes back exactly what was there, null
         * included.
         */
        private Object oldActiveCameraIndex = null;

        /**
         * Must run before deleteCamera, because once the camera is removed indexOf would return
         * -1.
         */
        public DeleteCameraUndoable() {
            this.camera = CameraNode.this.camera;
            this.cameraRenderable = ((CameraProxy) camera).getCameraRenderable();
            MapNode mapNode = getMapNode();
            if (mapNode != null) {
                map = mapNode.getMap();
                cameraIndex = map.getCameras().indexOf(camera);
                oldActiveCameraIndex = map.getProperty(Map2D.PROP_ACTIVE_CAMERA_INDEX);
            }
        }

        /**
         * Map2D.removeCamera keeps the active index inside the shorter list.
         */
        public void deleteCamera() {
            if (map != null) {
                if (cameraRenderable != null) {
                    // Deregistered rather than removed, so its body survives for undo.
                    cameraRenderable.getGame().getEntityManager().deregisterEntity(cameraRenderable);
                }
                map.removeCamera(camera);
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            // super.redo throws CannotRedoException when the edit cannot be redone, before
            // anything changes.
            super.redo();
            deleteCamera();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            if (map != null) {
                // Map2D only appends cameras, so the list is replaced to put the camera back at
                // its old place.
                ArrayList<Camera> cameras = new ArrayList<>(map.getCameras());
                cameras.add(cameraIndex, camera);
                map.setCameras(cameras);
                // Restored after the list, because the old index refers to positions in the
                // restored list. For example, with [A, B, C] and B deleted at index 1, undo puts B
                // back at 1, so an old active index of 1 again names B.
                map.setProperty(Map2D.PROP_ACTIVE_CAMERA_INDEX, oldActiveCameraIndex);
                if (cameraRenderable != null) {
                    // Registers the same renderable whose body the deregistration in deleteCamera
                    // kept.
                    cameraRenderable.getGame().getEntityManager().registerEntity(cameraRenderable);
                }
            }
        }
    }

    /**
     * The camera this node edits, fixed for the node's life.
     */
    private final Camera camera;

    public CameraNode(Camera key, Children children) throws IntrospectionException {
        super(children);
        this.camera = key;
    }

    public Camera getCamera() {
        return camera;
    }

    @Override
    public String getName() {
        // The tree label comes from the camera's property, so a rename shows up through the
        // property change event.
        return camera.getName();
    }

    @Override
    public void setName(String name) {
        setCameraProperty("name", name);
        super.setName(name);
    }

    /**
     * Records the old value before the change, as the other map nodes do.
     */
    private void setCameraProperty(String name, Object value) {
        // The old value is read before the setProperty below; in the other order the edit would
        // record the new value twice and undo would change nothing.
        PropertyChangeUndoable edit = new PropertyChangeUndoable(camera, name, camera.getProperty(name), value);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
        camera.setProperty(name, value);
    }

    public Vector3f getPosition() {
        return PropertyUtils.getPropertyVector3f(camera, Camera.PROP_POSITION);
    }

    public void setPosition(Vector3f position) {
        setCameraProperty(Camera.PROP_POSITION, position);
    }

    public Vector3f getOrientation() {
        return PropertyUtils.getPropertyVector3f(camera, Camera.PROP_ORIENTATION);
    }

    public void setOrientation(Vector3f orientation) {
        setCameraProperty(Camera.PROP_ORIENTATION, orientation);
    }

    public Boolean isPerspective() {
        return PropertyUtils.getPropertyBoolean(camera, Camera.PROP_PERSPECTIVE);
    }

    public void setPerspective(Boolean perspective) {
        setCameraProperty(Camera.PROP_PERSPECTIVE, perspective);
    }

    /**
     * The defaults match the ones CameraRenderable reads.
     */
    public Float getPerspectiveFov() {
        // A camera with no stored fov shows 80, the same as Game.DEFAULT_PERSPECTIVE_FOV.
        return PropertyUtils.getPropertyFloat(camera, Camera.PROP_PERSPECTIVE_FOV, 80f);
    }

    public void setPerspectiveFov(Float fov) {
        setCameraProperty(Camera.PROP_PERSPECTIVE_FOV, fov);
    }

    public Float getNearPlane() {
        // 1 and 1000 match Game's DEFAULT_NEAR_PLANE and DEFAULT_FAR_PLANE.
        return PropertyUtils.getPropertyFloat(camera, Camera.PROP_NEAR_PLANE, 1f);
    }

    public void setNearPlane(Float nearPlane) {
        setCameraProperty(Camera.PROP_NEAR_PLANE, nearPlane);
    }

    public Float getFarPlane() {
        return PropertyUtils.getPropertyFloat(camera, Camera.PROP_FAR_PLANE, 1000f);
    }

    public void setFarPlane(Float farPlane) {
        setCameraProperty(Camera.PROP_FAR_PLANE, farPlane);
    }

    public Vector2f getViewportSize() {
        // Shows 32 by 24 when the camera stores no size.
        return PropertyUtils.getPropertyVector2f(camera, Camera.PROP_VIEWPORT_SIZE, new Vector2f(32, 24));
    }

    public void setViewportSize(Vector2f viewportSize) {
        setCameraProperty(Camera.PROP_VIEWPORT_SIZE, viewportSize);
    }

    public Boolean isActive() {
        MapNode mapNode = getMapNode();
        // False when the node is not under a MapNode, so a detached node never reports itself
        // active.
        return mapNode != null && mapNode.getMap().isActiveCamera(camera);
    }

    /**
     * Only true has an effect: it stores this camera's index as the map's "activeCameraIndex".
     * Another camera stops being active when it is made active instead.
     */
    public void setActive(Boolean active) {
        // Setting false, or setting true on the camera that is already active, changes nothing and
        // posts no edit. For example, with three cameras and index 0 active, setting true on the
        // third records 0 as the old value and 2 as the new one.
        if (active && !isActive()) {
            Map2D map = getMapNode().getMap();
            PropertyChangeUndoable edit = new PropertyChangeUndoable(map, Map2D.PROP_ACTIVE_CAMERA_INDEX,
                    map.getProperty(Map2D.PROP_ACTIVE_CAMERA_INDEX), map.getCameras().indexOf(camera));
            ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
            // indexOf reads the current list, so the stored index is this camera's position at the
            // moment of the change.
            map.setProperty(Map2D.PROP_ACTIVE_CAMERA_INDEX, map.getCameras().indexOf(camera));
        }
    }

    /**
     * Called by CamerasNode when the map's active camera changes, so the sheet shows it.
     */
    void activeCameraChanged() {
        // A null old value with the current sets makes the sheet reread every row, the active row
        // included.
        firePropertySetsChange(null, getPropertySets());
    }

    @Override
    public boolean canCut() {
        // Cameras cannot be cut or copied in the tree; only delete and rename are offered.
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

    @Override
    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
        return CAMERA_ICON;
    }

    public MapNode getMapNode() {
        // Walks up through the parents until it finds a MapNode, and returns null when there is
        // none.
        Node node = getParentNode();
        while (node != null && !(node instanceof MapNode)) {
            node = node.getParentNode();
        }
        return (MapNode) node;
    }

    @Override
    public Action[] getActions(boolean context) {
        // The only menu entry, delete, ends in destroy below.
        return new Action[]{
            DeleteAction.get(DeleteAction.class)
        };
    }

    @Override
    public void destroy() throws IOException {
        // Without an enclosing MapNode nothing is deleted and no edit is posted.
        MapNode mapNode = getMapNode();
        if (mapNode != null) {
            // The undoable is built before the deletion so it captures the camera's index and the
            // active index while the camera is still in the map. As with property edits, it is
            // posted before the change is applied.
            DeleteCameraUndoable undoable = new DeleteCameraUndoable();
            ((UndoRedo.Manager) mapNode.getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
            undoable.deleteCamera();
        }
    }

    /**
     * Any camera change marks the map modified and refreshes the name and the sheet.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The map is marked modified for every camera property, including ones the sheet does not
        // show.
        MapNode mapNode = getMapNode();
        if (mapNode != null) {
            mapNode.setMapModified();
        }
        if ("name".equals(evt.getPropertyName())) {
            // Only a name change refreshes the tree label, while the sheet is refreshed on every
            // change.
            fireNameChange(null, null);
        }
        firePropertySetsChange(null, getPropertySets());
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setDisplayName("Properties");
        sheet.put(set);
        try {
            // Name and active are bound to this node's methods so their edits are recorded for
            // undo.
            PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection<>(this, String.class, "getName", "setName");
            nameProp.setName("name");
            nameProp.setValue("suppressCustomEditor", true);
            set.put(nameProp);

            // The row has a setter, but only setting it to true has an effect.
            PropertySupport.Reflection<Boolean> activeProp = new PropertySupport.Reflection<>(this, Boolean.class, "isActive", "setActive");
            activeProp.setName("active");
            set.put(activeProp);

            PropertySupport.Reflection<Vector3f> positionProp = new PropertySupport.Reflection<>(this, Vector3f.class, "getPosition", "setPosition");
            positionProp.setName(Camera.PROP_POSITION);
            positionProp.setPropertyEditorClass(Vector3fPropertyEditor.class);
            set.put(positionProp);

            PropertySupport.Reflection<Vector3f> orientationProp = new PropertySupport.Reflection<>(this, Vector3f.class, "getOrientation", "setOrientation");
            orientationProp.setName(Camera.PROP_ORIENTATION);
            orientationProp.setPropertyEditorClass(Vector3fPropertyEditor.class);
            set.put(orientationProp);

            PropertySupport.Reflection<Boolean> perspectiveProp = new PropertySupport.Reflection<>(this, Boolean.class, "isPerspective", "setPerspective");
            perspectiveProp.setName(Camera.PROP_PERSPECTIVE);
            set.put(perspectiveProp);

            PropertySupport.Reflection<Float> fovProp = new PropertySupport.Reflection<>(this, Float.class, "getPerspectiveFov", "setPerspectiveFov");
            fovProp.setName(Camera.PROP_PERSPECTIVE_FOV);
            set.put(fovProp);

            PropertySupport.Reflection<Float> nearProp = new PropertySupport.Reflection<>(this, Float.class, "getNearPlane", "setNearPlane");
            nearProp.setName(Camera.PROP_NEAR_PLANE);
            set.put(nearProp);

            PropertySupport.Reflection<Float> farProp = new PropertySupport.Reflection<>(this, Float.class, "getFarPlane", "setFarPlane");
            farProp.setName(Camera.PROP_FAR_PLANE);
            set.put(farProp);

            PropertySupport.Reflection<Vector2f> viewportProp = new PropertySupport.Reflection<>(this, Vector2f.class, "getViewportSize", "setViewportSize");
            viewportProp.setName(Camera.PROP_VIEWPORT_SIZE);
            viewportProp.setPropertyEditorClass(Vector2fPropertyEditor.class);
            set.put(viewportProp);

            // Bound to the camera itself with no setter, so the row cannot replace the camera's
            // Properties object.
            PropertySupport.Reflection<Properties> propertiesProp = new PropertySupport.Reflection<>(camera, Properties.class, "getProperties", null);
            propertiesProp.setName("properties");
            propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
            set.put(propertiesProp);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return sheet;
    }

}
