/*
 * Shows one map entity as a node in the editor's tree and turns property sheet edits into undoable
 * changes. Each setter first registers a PropertyChangeUndoable with the map editor's undo manager
 * and then writes the value to the EntityProxy. The proxy's change events come back through
 * propertyChange, because the factory registers this node as a listener; that handler marks the
 * map modified and refreshes the name and sheet. Size is not stored: it is the model or image size
 * times the "scale" property. Deletion goes through DeleteEntityUndoable, which removes the joints
 * before the entity and restores them after it on undo.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.entitydata.Entity;
import com.weltelix.entitydata.Joint;
import com.weltelix.imageexplorer.api.ImageExplorer;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.model.JointProxy;
import com.weltelix.model2ddata.Model2D;
import com.weltelix.modelexplorer.api.ModelExplorer;
import com.weltelix.modelexplorer.api.ModelResource;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;
import com.weltelix.utils.Vector2fPropertyEditor;
import com.weltelix.utils.Vector4fPropertyEditor;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

import org.openide.actions.CopyAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.MoveDownAction;
import org.openide.actions.MoveUpAction;
import org.openide.awt.UndoRedo;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.datatransfer.ExTransferable;

public class EntityNode extends BaseNode implements PropertyChangeListener {

    public static final String ENTITY_ICON_NAME = "com/weltelix/entitydata/resources/entityIcon_16x16.png"; //NOI18N
    public static final Image ENTITY_ICON = ImageUtilities.loadImage(ENTITY_ICON_NAME);

    /**
     * Flavor for a JVM-local transfer whose representation class is Entity; cut and copy use it to
     * carry the entity object itself on the clipboard.
     */
    public static final String ENTITY_DATA_FLAVOR_TYPE = DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + Entity.class.getName() + "\""; //NOI18N
    /**
     * Set once by the static block below; it stays null if that block fails with
     * ClassNotFoundException.
     */
    public static DataFlavor entityDataFlavor = null;

    static {
        try {
            entityDataFlavor = new DataFlavor(ENTITY_DATA_FLAVOR_TYPE);
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Undoable removal of this node's entity from its layer and game, with one joint undoable per
     * joint. Joints are removed before the entity and restored after it, so on undo each joint
     * sees both of its entities back in the game.
     */
    public class DeleteEntityUndoable extends AbstractUndoableEdit {

        private final EntityProxy entity;

        /**
         * Used only on undo, to find the layer's index within the map when the entity is added
         * back to the game.
         */
        private Map2D map = null;

        /**
         * Left null when the node has no LayerNode ancestor; then deleteEntity, redo and undo
         * touch only the joints, not the entity.
         */
        private Layer layer = null;

        /**
         * Null when the entity has no renderable; then only the layer's data is changed, and
         * nothing is removed from or added to a running game.
         */
        private Game game = null;

        private final ArrayList<JointNode.DeleteJointUndoable> jointUndoables = new ArrayList<>();

        /**
         * All state is captured here, while the node is still attached. After deletion the parent
         * chain is gone, so getMapNode and getLayerNode could no longer supply the map and layer.
         * Each joint must be a JointProxy; the children are built first, so that each joint has
         * its node for this entity even when this node was never expanded.
         */
        public DeleteEntityUndoable() {
            this.entity = entityProxy;
            getChildren().getNodes(true);

            for (Joint joint : entity.getJoints()) {
                jointUndoables.add(((JointProxy) joint).getNode(entity).new DeleteJointUndoable());
            }

            // The layer is looked up only when a MapNode ancestor exists, so a node outside a map
            // yields a null layer.
            MapNode mapNode = getMapNode();
            if (mapNode != null) {
                this.map = mapNode.getMap();
                LayerNode layerNode = getLayerNode();
                if (layerNode != null) {
                    this.layer = layerNode.getLayer();
                }
            }

            if (entity.getEntityRenderable() != null) {
                this.game = entity.getEntityRenderable().getGame();
            }
        }

        /**
         * Runs the first deletion; the undo manager only calls redo and undo later. The entity is
         * taken out of the game before the layer, mirroring undo, which adds it to the layer
         * first.
         */
        public void deleteEntity() {

            for (JointNode.DeleteJointUndoable jointUndoable : jointUndoables) {
                jointUndoable.deleteJoint();
            }

            if (layer != null) {
                if (game != null) {
                    game.removeEntity(entity);
                }

                layer.removeEntity(entity);

            }
        }

        /**
         * Calls redo on each joint undoable rather than deleteJoint, so each edit's undo/redo
         * state advances together with this one.
         */
        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            for (JointNode.DeleteJointUndoable jointUndoable : jointUndoables) {
                jointUndoable.redo();
            }

            if (layer != null) {
                if (game != null) {
                    game.removeEntity(entity);
                }

                layer.removeEntity(entity);

            }

        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();

            if (layer != null) {
                layer.addEntity(entity);

                if(game != null && map != null) {
                    // The entity goes back into the game with the layer's float "position", the
                    // layer's index in the map's layer list (e.g. 2 for the third layer), its
                    // "visible" flag (true when unset) and its "locked" flag.
                    game.addEntity(entity, PropertyUtils.getPropertyFloat(layer, "position"), map.getLayers().indexOf(layer), PropertyUtils.getPropertyBoolean(layer, "visible", true), PropertyUtils.getPropertyBoolean(layer, "locked"));
                }
            }

            for (JointNode.DeleteJointUndoable jointUndoable : jointUndoables) {
                jointUndoable.undo();
            }

        }

    }

    /**
     * The key given to the constructor must be an EntityProxy; any other Entity fails the cast
     * with ClassCastException.
     */
    private final EntityProxy entityProxy;

    public EntityNode(Entity key, Children children) throws IntrospectionException {
        super(children);

        this.entityProxy = (EntityProxy) key;
    }

    public Entity getEntity() {
        return entityProxy;
    }

    @Override
    public String getName() {
        return entityProxy.getName();
    }

    @Override
    public void setName(String name) {
        // The edit reads the old value before setName changes it, so undo can restore the previous
        // name.
        PropertyChangeUndoable edit = new PropertyChangeUndoable(entityProxy, "name", entityProxy.getProperty("name"), name);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
        entityProxy.setName(name);
        super.setName(name);
    }
    
    /**
     * Base size with a scale of one: the model's width and height if "modelRef" resolves,
     * otherwise the image's normalized size if "imageRef" resolves, otherwise 1 by 1. If the image
     * size cannot be read, the error is printed and 1 by 1 is kept.
     */
    private Vector2f getModelSize() {
        Vector2f result = new Vector2f(1f, 1f);
            
        ModelResource modelResource = ModelExplorer.instance().getModel(getMapNode().getMapEditor().getProject(), (String) entityProxy.getProperty("modelRef"));

        if (modelResource != null) {
            result.set(((Model2D) modelResource.getModel()).getWidth(), ((Model2D) modelResource.getModel()).getHeight());
        } else {
            com.weltelix.imageexplorer.api.Image image = ImageExplorer.instance().getImage(getMapNode().getMapEditor().getProject(), (String) entityProxy.getProperty("imageRef"));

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
    /**
     * Multiplies the base size by the scale per axis: a 2 by 3 model with scale (0.5, 2) gives
     * size (1, 6).
     */
    public Vector2f getSize() {
        Vector2f result = getModelSize();
       
        Vector2f scale = getScale();
        result.x = result.x * scale.x;
        result.y = result.y * scale.y;

        return result;
    }

    /**
     * Stores size as a scale relative to the base size: size (4, 6) on a 2 by 3 model becomes
     * scale (2, 2). The undo entry is for "scale", because size is never stored.
     */
    public void setSize(Vector2f size) {
        Vector2f scale = new Vector2f(1f, 1f);
        Vector2f baseSize = getModelSize();
        
        scale.x = size.x / baseSize.x;
        scale.y = size.y / baseSize.y;
        
        setScale(scale);
    }

    public Vector2f getScale() {
        return PropertyUtils.getPropertyVector2f(entityProxy, "scale");
    }

    public void setScale(Vector2f scale) {
        // Same pattern as every setter here: record old and new value with the undo manager, then
        // write the property, which fires the change that propertyChange handles.
        PropertyChangeUndoable edit = new PropertyChangeUndoable(entityProxy, "scale", entityProxy.getProperty("scale"), scale);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
        entityProxy.setProperty("scale", scale);
    }

    public Vector4f getTint() {
        return PropertyUtils.getPropertyVector4f(entityProxy, "tint");
    }

    public void setTint(Vector4f tint) {
        PropertyChangeUndoable edit = new PropertyChangeUndoable(entityProxy, "tint", entityProxy.getProperty("tint"), tint);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
        entityProxy.setProperty("tint", tint);
    }

    @Override
    public boolean canCut() {
        return true;
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    @Override
    public boolean canDestroy() {
        return true;
    }

    @Override
    public boolean canRename() {
        return true;
    }

    public Vector2f getPosition() {
        return PropertyUtils.getPropertyVector2f(entityProxy, "position");
    }

    public void setPosition(Vector2f pos) {
        PropertyChangeUndoable edit = new PropertyChangeUndoable(entityProxy, "position", entityProxy.getProperty("position"), pos);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
        entityProxy.setProperty("position", pos);
    }

    public float getAngle() {
        return PropertyUtils.getPropertyFloat(entityProxy, "angle");
    }

    public void setAngle(float angle) {
        PropertyChangeUndoable edit = new PropertyChangeUndoable(entityProxy, "angle", entityProxy.getProperty("angle"), angle);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
        entityProxy.setProperty("angle", angle);
    }

    @Override
    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
        return ENTITY_ICON;
    }

    /**
     * Walks up the parent chain to the nearest MapNode. Returns null when the node is detached or
     * has no map ancestor, which is why DeleteEntityUndoable reads it before deletion.
     */
    public MapNode getMapNode() {
        Node node = this.getParentNode();
        while(node != null && !(node instanceof MapNode)) {
            node = node.getParentNode();
        }
        return (MapNode)node;
    }
    
    /**
     * Same walk as getMapNode, stopping at the nearest LayerNode; null when there is none.
     */
    public LayerNode getLayerNode() {
        Node node = this.getParentNode();
        while(node != null && !(node instanceof LayerNode)) {
            node = node.getParentNode();
        }
        return (LayerNode)node;
    }

    
    @Override
    public Action[] getActions(boolean context) {
        return new Action[]{
            CopyAction.get(CopyAction.class),
            DeleteAction.get(DeleteAction.class),
            MoveUpAction.get(MoveUpAction.class),
            MoveDownAction.get(MoveDownAction.class)
        };
    }

    /**
     * Does nothing without a MapNode ancestor. The undoable is built before deletion so that it
     * can capture the parents, is registered, and only then performs the removal.
     */
    @Override
    public void destroy() throws IOException {
        MapNode mapNode = getMapNode();
        if(mapNode != null) {
            DeleteEntityUndoable undoable = new DeleteEntityUndoable();
            ((UndoRedo.Manager) mapNode.getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
            
            undoable.deleteEntity();
        }
    }

    @Override
    public Transferable clipboardCut() throws IOException {
        // Keeps the default node transfer data and adds the entity under entityDataFlavor; getData
        // hands over the proxy field itself.
        Transferable deflt = super.clipboardCut();
        ExTransferable added = ExTransferable.create(deflt);
        added.put(new ExTransferable.Single(EntityNode.entityDataFlavor) {

            @Override
            protected Entity getData() {
                return entityProxy;
            }
        });
        return added;

    }

    @Override
    public Transferable clipboardCopy() throws IOException {
        Transferable deflt = super.clipboardCopy();
        ExTransferable added = ExTransferable.create(deflt);
        added.put(new ExTransferable.Single(EntityNode.entityDataFlavor) {

            @Override
            protected Entity getData() {
                return entityProxy;
            }
        });
        return added;
    }

    /**
     * Runs for every change to the entity. Null old and new names make listeners read getName
     * again, and the property sets are re-announced on each event so the sheet shows current
     * values.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        MapNode mapNode = getMapNode();
        if(mapNode != null) {
            mapNode.setMapModified();
        }

        if (evt.getPropertyName().equals("name")) {
            this.fireNameChange(null, null);
        }
        this.firePropertySetsChange(null, this.getPropertySets());
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setDisplayName("Properties");
        sheet.put(set);
        try {
            // Editable properties are bound to this node's accessors, not the proxy's, so sheet
            // edits go through the undoable setters above.
            PropertySupport.Reflection<String> nameProp = new PropertySupport.Reflection<>(this, String.class, "getName", "setName");
            nameProp.setName("name");
            nameProp.setValue("suppressCustomEditor", true);
            set.put(nameProp);
            
            // Read-only, because the setter name is null; it is read directly from the entity's
            // properties object.
            PropertySupport.Reflection<String> parentRefProp = new PropertySupport.Reflection<>(entityProxy.getProperties(), String.class, "getParentRef", null);
            parentRefProp.setName("parentRef");
            parentRefProp.setValue("suppressCustomEditor", true);
            set.put(parentRefProp);

            PropertySupport.Reflection<Vector2f> positionProp = new PropertySupport.Reflection(this, Vector2f.class, "getPosition", "setPosition");
            positionProp.setName("position");
            positionProp.setPropertyEditorClass(Vector2fPropertyEditor.class);
            set.put(positionProp);

            // The primitive float.class must match the getAngle and setAngle signatures for the
            // reflection lookup to succeed.
            PropertySupport.Reflection<Float> angleProp = new PropertySupport.Reflection<>(this, float.class, "getAngle", "setAngle");
            angleProp.setName("angle");
            set.put(angleProp);
            
            PropertySupport.Reflection<Vector2f> sizeProp = new PropertySupport.Reflection<>(this, Vector2f.class, "getSize", "setSize");
            sizeProp.setName("size");
            sizeProp.setPropertyEditorClass(Vector2fPropertyEditor.class);
            set.put(sizeProp);
            
            PropertySupport.Reflection<Vector2f> scaleProp = new PropertySupport.Reflection<>(this, Vector2f.class, "getScale", "setScale");
            scaleProp.setName("scale");
            scaleProp.setPropertyEditorClass(Vector2fPropertyEditor.class);
            set.put(scaleProp);

            PropertySupport.Reflection<Vector4f> tintProp = new PropertySupport.Reflection<>(this, Vector4f.class, "getTint", "setTint");
            tintProp.setName("tint");
            tintProp.setPropertyEditorClass(Vector4fPropertyEditor.class);
            set.put(tintProp);

            PropertySupport.Reflection<Properties> propertiesProp = new PropertySupport.Reflection<>(entityProxy, Properties.class, "getProperties", null);
            propertiesProp.setName("properties");
            propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
            set.put(propertiesProp);

        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return sheet;
    }

}
