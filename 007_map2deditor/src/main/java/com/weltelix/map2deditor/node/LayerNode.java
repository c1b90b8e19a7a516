/*
 * Presents one Layer of a Map2D as a NetBeans tree node in the map editor, with entity nodes as
 * its children. Renames, position, locked and visible changes, deletion, reordering of children
 * and drops or pastes of entity nodes, images or entity definitions each build an undoable edit.
 * The node registers that edit with the map editor's UndoRedo.Manager and then applies it. The map
 * editor is reached through the nearest MapNode ancestor. Changes to the layer's properties come
 * back through propertyChange, which marks the map modified and refreshes the node's name, icon
 * and property sheet.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.entitydata.Entity;
import com.weltelix.entityexplorer.api.EntityDef;
import com.weltelix.entityexplorer.api.EntityDefTransferable;
import com.weltelix.imageexplorer.api.ImageTransferable;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Map2DEditorTopComponent;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.model.EntityRenderable;
import com.weltelix.map2deditor.undoable.AddEntityUndoable;
import com.weltelix.projectdata.Properties;
import com.weltelix.projectdata.PropertyChangeUndoable;
import com.weltelix.projectdata.PropertyUtils;
import com.weltelix.projectdata.propertieseditor.PropertiesEditor;
import com.weltelix.utils.FileUtils;

import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.actions.DeleteAction;
import org.openide.actions.MoveDownAction;
import org.openide.actions.MoveUpAction;
import org.openide.actions.PasteAction;
import org.openide.awt.UndoRedo;
import org.openide.nodes.Children;
import org.openide.nodes.Index;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.nodes.PropertySupport.Reflection;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.PasteType;

public class LayerNode extends BaseNode {

    /**
     * The base icon and both overlays are loaded once per class; getIcon stacks the overlays on
     * the base icon at offset 0,0.
     */
    public static final String LAYER_ICON_NAME = "com/weltelix/map2deditor/resources/layerIcon_16x16.png"; // NOI18N
    public static final Image LAYER_ICON = ImageUtilities.loadImage(LAYER_ICON_NAME);
    public static final String HIDDEN_ICON_NAME = "com/weltelix/map2deditor/resources/hiddenIcon_16x16.png"; // NOI18N
    public static final Image HIDDEN_ICON = ImageUtilities.loadImage(HIDDEN_ICON_NAME);
    public static final String LOCKED_ICON_NAME = "com/weltelix/map2deditor/resources/lockedIcon_16x16.png"; // NOI18N
    public static final Image LOCKED_ICON = ImageUtilities.loadImage(LOCKED_ICON_NAME);
    private final Layer layer;
    /**
     * When non-null, this replaces the default HTML display name; every "%s" in it is substituted
     * with the layer name.
     */
    private String htmlFormat = null;

    /**
     * The Index.Support cookie lets the platform reorder this node's children, and routes each
     * reorder through an undoable edit on the layer.
     */
    public LayerNode(Layer key, Children children) throws IntrospectionException {
        super(children);
        this.layer = key;

        getCookieSet().add(new Index.Support() {

            @Override
            public Node[] getNodes() {
                // Passing true waits for the child factory to finish, so the count and the
                // permutation cover every entity node, not just those created so far.
                return getChildren().getNodes(true);
            }

            @Override
            public int getNodesCount() {
                return getNodes().length;
            }

            @Override
            public void reorder(int[] perm) {
                // The platform's permutation is copied, and its inverse is computed at this point,
                // so undo can restore the previous order later.
                ReorderEntitiesUndoable undoable = new ReorderEntitiesUndoable(perm);
                ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
                undoable.reorder();
                // The edit changes the layer's data, so the map is flagged as having unsaved
                // changes.
                getMapNode().setMapModified();
            }
        });
    }

    public Layer getLayer() {
        return layer;
    }

    public void setHtmlFormat(String format) {
        htmlFormat = format;
        // Firing with null values makes views ask again for the display name, so the new format
        // shows at once.
        LayerNode.this.fireDisplayNameChange(null, null);
    }

    @Override
    public String getName() {
        return layer.getName();
    }

    @Override
    public String getHtmlDisplayName() {
        if (htmlFormat != null) {
            // For example, the format "<b>%s</b>" on a layer named Ground yields "<b>Ground</b>".
            return htmlFormat.replace("%s", getName());
        } else {
            return super.getHtmlDisplayName();
        }
    }

    @Override
// Forward any modifications back to layer
    public void setName(String name) {
        // The old value is read from the layer before the rename, so undoing the edit can put it
        // back.
        PropertyChangeUndoable edit = new PropertyChangeUndoable(layer, "name", layer.getProperty("name"), name);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, edit));
        layer.setName(name); // Update the data with the new name

        // The node's own name is updated as well, so the tree shows the new name without waiting
        // for a property event.
        super.setName(name); // display node with the new name.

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

    /**
     * This value is the z position given to the renderables of this layer's entities.
     */
    public Float getPosition() {
        return PropertyUtils.getPropertyFloat(layer, "position");
    }

    /**
     * pos is unboxed to float by SetPositionUndoable, so it must not be null; the edit is
     * registered before it is applied.
     */
    public void setPosition(Float pos) {
        SetPositionUndoable undoable = new SetPositionUndoable(pos);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
        undoable.setPosition();
    }

    /**
     * Unlike isVisible, no default is passed for a missing "locked" property.
     */
    public Boolean isLocked() {
        return PropertyUtils.getPropertyBoolean(layer, "locked");
    }

    public void setLocked(Boolean locked) {
        SetLockedUndoable undoable = new SetLockedUndoable(locked);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
        undoable.setLocked();

    }

    /**
     * A layer with no "visible" property counts as visible.
     */
    public Boolean isVisible() {
        return PropertyUtils.getPropertyBoolean(layer, "visible", true);
    }

    public void setVisible(Boolean visible) {
        SetVisibleUndoable undoable = new SetVisibleUndoable(visible);
        ((UndoRedo.Manager) getMapNode().getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
        undoable.setVisible();
    }

    /**
     * The same state-dependent icon is used whether the node is expanded or collapsed.
     */
    @Override
    public Image getOpenedIcon(int type) {
        return (getIcon(type));
    }

    /**
     * With a visible, unlocked layer this returns the plain layer icon. A hidden and locked layer
     * gets both overlays, the hidden one first and the lock on top.
     */
    @Override
    public Image getIcon(int type) {
        Image result = LAYER_ICON;
        if (!isVisible()) {
            result = ImageUtilities.mergeImages(result, HIDDEN_ICON, 0, 0);
        }
        if (isLocked()) {
            result = ImageUtilities.mergeImages(result, LOCKED_ICON, 0, 0);
        }
        return result;
    }

    /**
     * Walks up the ancestors and returns the first MapNode; it returns null if the node has no
     * MapNode above it.
     */
    public MapNode getMapNode() {
        Node node = getParentNode();
        while (node != null && !(node instanceof MapNode)) {
            node = node.getParentNode();
        }
        return (MapNode) node;
    }

    /**
     * The context flag is ignored; the same four actions are offered either way.
     */
    @Override
    public Action[] getActions(boolean context) {
        return new Action[]{
                    SystemAction.get(PasteAction.class),
                    SystemAction.get(DeleteAction.class),
                    SystemAction.get(MoveUpAction.class),
                    SystemAction.get(MoveDownAction.class),};
    }

    /**
     * With no MapNode ancestor there is no editor to record the edit, so nothing is deleted.
     */
    @Override
    public void destroy() throws IOException {
        MapNode mapNode = getMapNode();
        if (mapNode != null) {
            DeleteLayerUndoable undoable = new DeleteLayerUndoable();
            ((UndoRedo.Manager) mapNode.getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
            undoable.deleteLayer();
        }
    }

    /**
     * Captures everything needed to bring the layer back: the map, the layer's index in it, and
     * one entity delete edit per child node, all taken when the edit is constructed.
     */
    public class DeleteLayerUndoable extends AbstractUndoableEdit {

        private final Layer layer;
        private int layerIndex = 0;
        private Map2D map = null;
        private final ArrayList<EntityNode.DeleteEntityUndoable> entityUndoableList = new ArrayList<EntityNode.DeleteEntityUndoable>();

        public DeleteLayerUndoable() {
            super();
            layer = LayerNode.this.layer;
            MapNode mapNode = getMapNode();
            if (mapNode != null) {
                map = mapNode.getMap();
                // indexOf gives -1 if the layer is no longer in the map's list.
                layerIndex = map.getLayers().indexOf(layer);
                Children children = getChildren();
                if (children != null) {
                    Node[] nodes = children.getNodes();
                    for (Node node : nodes) {
                        // Every child node is cast to EntityNode, so the layer's children must all
                        // be entity nodes.
                        EntityNode entityNode = (EntityNode) node;
                        // Each entity edit is bound to its own entity node, so it can later delete
                        // and restore that particular entity.
                        EntityNode.DeleteEntityUndoable entityUndoable = entityNode.new DeleteEntityUndoable();
                        entityUndoableList.add(entityUndoable);
                    }
                }
            }
        }

        public void deleteLayer() {
            if (map != null) {
                // Entities are removed before the layer itself; undo reverses this order.
                for (EntityNode.DeleteEntityUndoable entityUndoable : entityUndoableList) {
                    entityUndoable.deleteEntity();
                }
                map.removeLayer(layer);
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            if (map != null) {
                // Redo replays each entity edit's redo rather than calling deleteEntity again.
                for (EntityNode.DeleteEntityUndoable entityUndoable : entityUndoableList) {
                    entityUndoable.redo();
                }
                map.removeLayer(layer);
            }
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            if (map != null) {
                // The layer returns at its recorded index before its entities are restored. For
                // example, a layer that was third of four goes back to index 2.
                map.addLayer(layerIndex, layer);
                for (EntityNode.DeleteEntityUndoable entityUndoable : entityUndoableList) {
                    entityUndoable.undo();
                }
            }
        }
    }

    /**
     * Three flavors are tried in turn: an entity node, an image, and an entity definition. The
     * action and index arguments are not used, and null means the drop is refused.
     */
    @Override
    public PasteType getDropType(final Transferable t, int action, int index) {
        if (t.isDataFlavorSupported(EntityNode.entityDataFlavor)) {
// The dragged object may be an entity node
            final Node node = NodeTransfer.node(t, 5);
            if (node != null) {
                return new PasteType() {

                    @Override
                    public Transferable paste() throws IOException {
                        Transferable result = ExTransferable.EMPTY;

                        Map2DEditorTopComponent mapEditor = getMapNode().getMapEditor();

// See if a node is being moved
                        Node node = NodeTransfer.node(t, NodeTransfer.MOVE);
                        if (node != null) {
                            EntityNode entityNode = (EntityNode) node;
                            EntityProxy entity = (EntityProxy) entityNode.getEntity();
                            if (entity != null) {
                                Layer fromLayer = entityNode.getLayerNode().getLayer();
                                // Dropping an entity on the layer it already belongs to records no
                                // edit and changes nothing.
                                if (fromLayer != layer) {
                                    MoveEntityUndoable undoable = new MoveEntityUndoable(fromLayer, entity);
                                    ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
                                    undoable.moveEntity();
                                }
                            }
                            result = ExTransferable.EMPTY;
                        } else {
                            // For a copy, a new proxy built from the dragged entity is added, and
                            // the dragged entity stays where it was.
                            node = NodeTransfer.node(t, NodeTransfer.DND_COPY);
                            if (node != null) {
                                EntityNode entityNode = (EntityNode) node;
                                EntityProxy entity = (EntityProxy) entityNode.getEntity();
                                if (entity != null) {
                                    entity = new EntityProxy(entity);
                                    // Adding goes through AddEntityUndoable with the game and map,
                                    // so the copy can be undone like any other addition.
                                    AddEntityUndoable undoable = new AddEntityUndoable(mapEditor.getGame(), entity, layer, getMapNode().getMap());
                                    ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
                                    undoable.addEntity();
                                    result = null;  // set to null if a copy was created
                                }
                            }
                        }
                        return result;
                    }
                };
            }
        } else if (t.isDataFlavorSupported(ImageTransferable.imageDataFlavor)) {
// The dragged object may be an image
            return new PasteType() {

                @Override
                public Transferable paste() throws IOException {
                    try {
                        Map2DEditorTopComponent mapEditor = getMapNode().getMapEditor();
                        // The image's name becomes the new entity's name, and its relative path is
                        // stored as the entity's "imageRef" property.
                        com.weltelix.imageexplorer.api.Image image = (com.weltelix.imageexplorer.api.Image) t.getTransferData(ImageTransferable.imageDataFlavor);
                        EntityProxy newEntity = new EntityProxy(image.getName());
                        newEntity.setProperty("imageRef", image.getRelativePath());
                        AddEntityUndoable undoable = new AddEntityUndoable(mapEditor.getGame(), newEntity, layer, getMapNode().getMap());
                        ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
                        undoable.addEntity();
                    } catch (UnsupportedFlavorException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    return ExTransferable.EMPTY;
                }
            };
        } else if (t.isDataFlavorSupported(EntityDefTransferable.entityDefDataFlavor)) {
// The dragged object may be an entityDef
            return new PasteType() {

                @Override
                public Transferable paste() throws IOException {
                    try {
                        Map2DEditorTopComponent mapEditor = getMapNode().getMapEditor();
                        EntityDef entityDef = (EntityDef) t.getTransferData(EntityDefTransferable.entityDefDataFlavor);
                        // The new entity is named after the simple name of the definition's file,
                        // and both its parent reference and its parent object point at the
                        // definition.
                        EntityProxy newEntity = new EntityProxy(FileUtils.getSimpleName(entityDef.getFile()));
                        newEntity.getProperties().setParentRef(entityDef.getRelativePath());
                        newEntity.getProperties().setParent(entityDef);
                        AddEntityUndoable undoable = new AddEntityUndoable(mapEditor.getGame(), newEntity, layer, getMapNode().getMap());
                        ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
                        undoable.addEntity();
                    } catch (UnsupportedFlavorException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    return ExTransferable.EMPTY;
                }
            };
        }

        return null;
    }

    /**
     * Clipboard paste reuses the drop logic. The 0 action and index passed here are ignored by
     * getDropType.
     */
    @Override
    protected void createPasteTypes(Transferable t, List<PasteType> pasteTypes) {
        super.createPasteTypes(t, pasteTypes);

        PasteType p = getDropType(t, 0, 0);
        if (p != null) {
            pasteTypes.add(p);
        }
    }

    /**
     * Moves one entity from another layer into this one, and on undo moves it back. The map is
     * captured when the edit is built.
     */
    public class MoveEntityUndoable extends AbstractUndoableEdit {

        Map2D map = null;
        private final Layer fromLayer;
        private final EntityProxy entity;

        public MoveEntityUndoable(Layer fromLayer, EntityProxy entity) {
            this.fromLayer = fromLayer;
            this.entity = entity;
            MapNode mapNode = getMapNode();
            if (mapNode != null) {
                map = mapNode.getMap();
            }
        }

        public void moveEntity() {
            // With no map, no source layer or no entity, moving and undoing both do nothing.
            if (map != null && fromLayer != null && entity != null) {
                // The entity leaves its old layer before its renderable is updated and before it
                // joins this layer.
                fromLayer.removeEntity(entity);

                EntityRenderable er = entity.getEntityRenderable();
                if (er != null) {
                    // The renderable takes its z position, layer index, lock state and visibility
                    // from the destination layer, so it matches its new siblings.
                    entity.getEntityRenderable().setZPos(PropertyUtils.getPropertyFloat(layer, "position"));
                    // The layer index is this layer's position in the map's current layer list.
                    entity.getEntityRenderable().setLayer(map.getLayers().indexOf(layer));
                    entity.getEntityRenderable().setLocked(PropertyUtils.getPropertyBoolean(layer, "locked"));
                    entity.getEntityRenderable().setVisible(PropertyUtils.getPropertyBoolean(layer, "visible", true));
                }

                layer.addEntity(entity);
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            // Redo repeats the same steps as the first move.
            moveEntity();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            // Mirrors moveEntity with the layers swapped, so the renderable takes the source
            // layer's settings again.
            if (map != null && fromLayer != null && entity != null) {
                layer.removeEntity(entity);

                EntityRenderable er = entity.getEntityRenderable();
                if (er != null) {
                    entity.getEntityRenderable().setZPos(PropertyUtils.getPropertyFloat(fromLayer, "position"));
                    entity.getEntityRenderable().setLayer(map.getLayers().indexOf(fromLayer));
                    entity.getEntityRenderable().setLocked(PropertyUtils.getPropertyBoolean(fromLayer, "locked"));
                    entity.getEntityRenderable().setVisible(PropertyUtils.getPropertyBoolean(fromLayer, "visible", true));
                }

                fromLayer.addEntity(entity);
            }
        }
    }

    /**
     * Keeps a copy of the reorder permutation and its inverse, so redo applies the first and undo
     * applies the second.
     */
    public class ReorderEntitiesUndoable extends AbstractUndoableEdit {

        private final int[] indices;
        private final int[] undoIndices;

        public ReorderEntitiesUndoable(int[] indices) {
            this.indices = new int[indices.length];
            this.undoIndices = new int[indices.length];
            for (int i = 0; i < indices.length; i++) {
                this.indices[i] = indices[i];
                // Builds the inverse permutation. For example, indices {2,0,1} give undoIndices
                // {1,2,0}. Each value in indices must be a distinct index below the array length,
                // or this fails or leaves gaps.
                undoIndices[indices[i]] = i;
            }
        }

        public void reorder() {
            layer.reorderEntities(indices);
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            reorder();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            layer.reorderEntities(undoIndices);
        }
    }

    /**
     * Pairs the generic property edit, which keeps the layer's stored value, with updating the z
     * position of every entity renderable on the layer.
     */
    public class SetPositionUndoable extends AbstractUndoableEdit {

        private final PropertyChangeUndoable propertyUndoable;
        private final float newValue;
        private final float oldValue;

        public SetPositionUndoable(float newValue) {
            // The layer's current raw value is captured before any change, so undo can restore it.
            propertyUndoable = new PropertyChangeUndoable(layer, "position", layer.getProperty("position"), newValue);
            this.newValue = newValue;
            // The float form of the old value is kept separately to reset the renderables on undo.
            oldValue = PropertyUtils.getPropertyFloat(layer, "position");
        }

        public void setPosition() {
            // The first application writes the property directly, while redo and undo delegate to
            // propertyUndoable.
            layer.setProperty("position", newValue);
            for (Entity e : layer.getEntities()) {
                // Every entity on the layer is cast to EntityProxy; entities that have no
                // renderable are skipped.
                EntityRenderable er = ((EntityProxy) e).getEntityRenderable();
                if (er != null) {
                    er.setZPos(newValue);
                }
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            propertyUndoable.redo();
            for (Entity e : layer.getEntities()) {
                EntityRenderable er = ((EntityProxy) e).getEntityRenderable();
                if (er != null) {
                    er.setZPos(newValue);
                }
            }
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            propertyUndoable.undo();
            for (Entity e : layer.getEntities()) {
                EntityRenderable er = ((EntityProxy) e).getEntityRenderable();
                if (er != null) {
                    er.setZPos(oldValue);
                }
            }
        }
    }

    /**
     * Works the same way as the position edit, but for the lock state of the layer and its
     * renderables.
     */
    public class SetLockedUndoable extends AbstractUndoableEdit {

        private final PropertyChangeUndoable propertyUndoable;
        private final boolean newValue;
        private final boolean oldValue;

        public SetLockedUndoable(boolean newValue) {
            propertyUndoable = new PropertyChangeUndoable(layer, "locked", layer.getProperty("locked"), newValue);
            this.newValue = newValue;
            // No default is given here, which matches isLocked.
            oldValue = PropertyUtils.getPropertyBoolean(layer, "locked");
        }

        public void setLocked() {
            layer.setProperty("locked", newValue);
            for (Entity e : layer.getEntities()) {
                EntityRenderable er = ((EntityProxy) e).getEntityRenderable();
                if (er != null) {
                    er.setLocked(newValue);
                }
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            propertyUndoable.redo();
            for (Entity e : layer.getEntities()) {
                EntityRenderable er = ((EntityProxy) e).getEntityRenderable();
                if (er != null) {
                    er.setLocked(newValue);
                }
            }
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            propertyUndoable.undo();
            for (Entity e : layer.getEntities()) {
                EntityRenderable er = ((EntityProxy) e).getEntityRenderable();
                if (er != null) {
                    er.setLocked(oldValue);
                }
            }
        }
    }

    /**
     * Works the same way as the lock edit, but for visibility.
     */
    public class SetVisibleUndoable extends AbstractUndoableEdit {

        private final PropertyChangeUndoable propertyUndoable;
        private final boolean newValue;
        private final boolean oldValue;

        public SetVisibleUndoable(boolean newValue) {
            propertyUndoable = new PropertyChangeUndoable(layer, "visible", layer.getProperty("visible"), newValue);
            this.newValue = newValue;
            // A missing property counts as visible, as in isVisible.
            oldValue = PropertyUtils.getPropertyBoolean(layer, "visible", true);
        }

        public void setVisible() {
            layer.setProperty("visible", newValue);
            for (Entity e : layer.getEntities()) {
                EntityRenderable er = ((EntityProxy) e).getEntityRenderable();
                if (er != null) {
                    er.setVisible(newValue);
                }
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            propertyUndoable.redo();
            for (Entity e : layer.getEntities()) {
                EntityRenderable er = ((EntityProxy) e).getEntityRenderable();
                if (er != null) {
                    er.setVisible(newValue);
                }
            }
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            propertyUndoable.undo();
            for (Entity e : layer.getEntities()) {
                EntityRenderable er = ((EntityProxy) e).getEntityRenderable();
                if (er != null) {
                    er.setVisible(oldValue);
                }
            }
        }
    }

    /**
     * Registered on the layer by LayerNodeFactory. Every layer property change marks the map
     * modified, and the property sheet is always rebuilt so it shows current values.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        MapNode mapNode = getMapNode();
        if (mapNode != null) {
            mapNode.setMapModified();
        }
        if (evt.getPropertyName().equals("name")) {
            fireNameChange(null, null);
        }
        // Only visibility and lock state affect the icon's overlays, so only these two refresh it.
        if (evt.getPropertyName().equals("visible") || evt.getPropertyName().equals("locked")) {
            fireIconChange();
        }
        firePropertySetsChange(null, getPropertySets());
    }

    /**
     * Name, position, locked and visible are read and written through this node's own accessors,
     * so edits made in the sheet go through the undoable setters. "properties" reads directly from
     * the layer and has no setter.
     */
    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setDisplayName("Properties");
        sheet.put(set);

        try {
            Reflection<String> nameProp = new Reflection(this, String.class, "getName", "setName");
            nameProp.setName("name");
            // This hint hides the custom-editor button for the name field.
            nameProp.setValue("suppressCustomEditor", Boolean.TRUE);
            set.put(nameProp);

            Reflection<Float> positionProp = new Reflection(this, Float.class, "getPosition", "setPosition");
            positionProp.setName("position");
            set.put(positionProp);

            Reflection<Boolean> lockedProp = new Reflection(this, Boolean.class, "isLocked", "setLocked");
            lockedProp.setName("locked");
            set.put(lockedProp);

            Reflection<Boolean> visibleProp = new Reflection(this, Boolean.class, "isVisible", "setVisible");
            visibleProp.setName("visible");
            set.put(visibleProp);

            Reflection<Properties> propertiesProp = new Reflection(layer, Properties.class, "getProperties", null);
            propertiesProp.setName("properties");
            propertiesProp.setPropertyEditorClass(PropertiesEditor.class);
            set.put(propertiesProp);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return sheet;
    }
}
