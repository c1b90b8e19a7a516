/*
 * Tree node that stands for the layer list of a Map2D and lets the user reorder and add layers
 * with undo support. Reordering arrives through the Index.Support cookie installed in the
 * constructor. That callback builds a ReorderLayersUndoable, hands it to the editor's
 * UndoRedo.Manager, applies it to the map and then marks the map modified. The Add Layer context
 * action follows the same register-then-apply order with an AddLayerUndoable. Both edits act on
 * the map held by the enclosing node, and a reorder also rewrites the layer index on each moved
 * layer's entity renderables.
 */
package com.weltelix.map2deditor.node;

import com.weltelix.entitydata.Entity;
import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Map2DEditorTopComponent;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.model.EntityRenderable;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.awt.UndoRedo;
import org.openide.nodes.Children;
import org.openide.nodes.Index;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;

public class LayersNode extends BaseNode implements PropertyChangeListener {

    public static final String LAYERS_ICON_NAME = "com/weltelix/map2deditor/resources/layersIcon_16x16.png";
    public static final Image LAYERS_ICON = ImageUtilities.loadImage(LAYERS_ICON_NAME);

    /**
     * Undoable layer permutation that keeps both the permutation and its inverse, so undo replays
     * the inverse through the same map call and renderable update as redo.
     */
    public class ReorderLayersUndoable extends AbstractUndoableEdit {
        private final int[] indices;
        private final int[] undoIndices;

        /**
         * The argument must be a permutation of 0..length-1, and a value outside that range throws
         * ArrayIndexOutOfBoundsException. The inverse is built by undoIndices[indices[i]] = i, so
         * {2,0,1} yields {1,2,0}, and applying one after the other gives back the starting order.
         */
        public ReorderLayersUndoable(int[] indices) {
            // The caller's array is copied element by element, so later changes to it do not alter
            // this edit.
            this.indices = new int[indices.length];
            this.undoIndices = new int[indices.length];
            for (int i = 0; i < indices.length; i++) {
                this.indices[i] = indices[i];
                undoIndices[indices[i]] = i;
            }
        }

        public void reorder() {
            map.reorderLayers(indices);
            propagateIndexChange(indices);
        }

        /**
         * For each slot i that moved, this reads the layer now at position indices[i] after the
         * map reorder and stamps that index on the renderable of every entity in it. Slots with
         * indices[i]==i are skipped. Every entity must be an EntityProxy or the cast throws
         * ClassCastException, and entities without a renderable are left alone.
         */
        private void propagateIndexChange(int[] indices) {
            for (int i = 0; i < indices.length; i++) {
                if (indices[i]!=i) {
                    Layer layer = map.getLayers().get(indices[i]);
                    for (Entity entity : layer.getEntities()) {
                        EntityRenderable er = ((EntityProxy)entity).getEntityRenderable();
                        if (null!=er) {
                            er.setLayer(indices[i]);
                        }
                    }
                }
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            // super.redo() throws CannotRedoException unless the edit is currently undone, so the
            // map is only reordered on a legal redo.
            super.redo();
            reorder();
        }

        @Override
        public void undo() throws CannotUndoException {
            // The inverse permutation goes through the same map call and renderable update that
            // the forward reorder uses.
            super.undo();
            map.reorderLayers(undoIndices);
            propagateIndexChange(undoIndices);
        }

    }

    /**
     * Captures the enclosing node's map when the edit is created, so the edit keeps acting on that
     * map object.
     */
    public class AddLayerUndoable extends AbstractUndoableEdit {
        private final Map2D map;
        private final Layer layer;

        public AddLayerUndoable(Layer layer) {
            this.map = LayersNode.this.map;
            this.layer = layer;
        }

        public void addLayer() {
            // A null layer makes both the add and its undo do nothing.
            if (null!=layer) {
                map.addLayer(layer);
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            addLayer();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            if (null!=layer) {
                map.removeLayer(layer);
            }
        }

    }

    private class AddLayer extends AbstractAction {

        public AddLayer() {
            // "Name" is the value of Action.NAME, so this sets the menu label.
            putValue("Name", "Add Layer");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Every added layer starts with the same name, "layer".
            Layer layer = new Layer("layer");
            AddLayerUndoable undoable = new AddLayerUndoable(layer);
            ((UndoRedo.Manager) mapEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
            // The edit is registered before the layer is added. An AbstractUndoableEdit starts in
            // the done state, so it can be undone straight away.
            undoable.addLayer();
        }

    }

    private final Map2DEditorTopComponent mapEditor;
    private final Map2D map;

    public LayersNode(Map2DEditorTopComponent mapEditor, Map2D key, Children children) throws IntrospectionException {
        super(children);
        this.mapEditor = mapEditor;
        this.map = key;

        // The Index.Support cookie lets the explorer move child nodes, and its reorder callback
        // receives the permutation that is applied to the map's layers.
        getCookieSet().add(new Index.Support() {
            @Override
            public Node[] getNodes() {
                // getNodes(true) asks for the complete child list rather than a possibly partial
                // one.
                return getChildren().getNodes(true);
            }

            @Override
            public int getNodesCount() {
                return getNodes().length;
            }

            @Override
            public void reorder(int[] perm) {
                ReorderLayersUndoable undoable = new ReorderLayersUndoable(perm);
                ((UndoRedo.Manager) getMapEditor().getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
                // The edit is posted to the manager first and then applied. setMapModified follows
                // so the editor records the unsaved change. The event source here is the
                // Index.Support instance, not the node.
                undoable.reorder();
                setMapModified();
            }
        });
    }

    public Map2DEditorTopComponent getMapEditor() {
        return mapEditor;
    }

    /**
     * The layers node cannot be cut, copied, deleted or renamed, because all four can* methods
     * return false.
     */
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
        return false;
    }

    @Override
    public Image getOpenedIcon(int type) {
        // The same icon is shown whether the node is expanded or collapsed.
        return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
        return LAYERS_ICON;
    }

    public Map2D getMap() {
        return map;
    }

    @Override
    public Action[] getActions(boolean context) {
        return new Action[] {
            new AddLayer()
        };
    }

    public void setMapModified() {
        mapEditor.setMapModified();
    }

    /**
     * Any property change, whatever its name, only marks the map modified.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        setMapModified();
    }

}
