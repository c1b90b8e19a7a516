/*
 * Builds the node tree the editor uses for a map: a map node tied to a new editor, a layers node,
 * and one node per layer. The tests then drive LayerNode's undoables directly. One test hides a
 * layer that has no visible property and checks that undo shows its entity again. The other
 * deletes a layer holding two entities joined by a distance joint, without first building the
 * entity nodes. It checks that the entities, the joint links and the joint renderable all go, and
 * that undo brings them all back. Entities are added to a Game so they have renderables to check.
 */
package com.weltelix.map2deditor.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltelix.map2ddata.Layer;
import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.Map2DEditorTopComponent;
import com.weltelix.map2deditor.model.DistanceJointProxy;
import com.weltelix.map2deditor.model.EntityProxy;

import java.awt.EventQueue;

import org.junit.Test;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * Deleting a layer whose entities' nodes were never expanded deletes their joints too, and undo
 * brings all of them back, the joint between two of its entities included. Entity renderables build
 * GL models, so this test needs a display.
 */
public class LayerNodeTest {

    /** The node of the map's first layer, in a tree as the editor builds it. */
    private static LayerNode firstLayerNode(Map2D map) throws Exception {
        // The editor is a Swing component, so it is created on the event thread. The array lets
        // the lambda hand it back.
        Map2DEditorTopComponent[] editor = new Map2DEditorTopComponent[1];
        EventQueue.invokeAndWait(() -> editor[0] = new Map2DEditorTopComponent());
        LayerNodeFactory factory = new LayerNodeFactory(map);
        LayersNode layersNode = new LayersNode(null, map, Children.create(factory, false));
        // Unlike the cameras test, the map node gets an editor here.
        MapNode mapNode = new MapNode(editor[0], map);
        mapNode.getChildren().add(new Node[]{layersNode});
        // getNodes(true) builds the layer nodes now. Index 0 is the map's only layer.
        return (LayerNode) layersNode.getChildren().getNodes(true)[0];
    }

    /** A layer read from a file without a visible flag counts as visible. */
    @Test
    public void undoingTheHidingOfALayerWithoutAVisibleFlagShowsItsEntities() throws Exception {
        Map2D map = new Map2D("map");
        Layer layer = new Layer("ground");
        // Removing the flag makes the layer look as if it were read from a file without one.
        layer.getProperties().removeProperty(Layer.PROP_VISIBLE);
        map.addLayer(layer);
        EntityProxy a = new EntityProxy("a");
        layer.addEntity(a);
        // Gives the entity a renderable, whose visibility the test checks.
        new Game(null).addEntity(a, 0f, 0, true, false);

        // Hides the layer, then undoes. Undo must restore visible even though the layer had no
        // stored flag.
        LayerNode.SetVisibleUndoable undoable = firstLayerNode(map).new SetVisibleUndoable(false);
        undoable.setVisible();
        assertFalse(a.getEntityRenderable().isVisible());
        undoable.undo();
        assertTrue(a.getEntityRenderable().isVisible());
    }

    @Test
    public void deletingALayerWithJointsBeforeExpandingItsEntitiesIsUndone() throws Exception {
        Map2D map = new Map2D("map");
        Layer layer = new Layer("ground");
        map.addLayer(layer);
        EntityProxy a = new EntityProxy("a");
        EntityProxy b = new EntityProxy("b");
        layer.addEntity(a);
        layer.addEntity(b);
        // The joint is linked from both ends, and each entity's joint list is checked after the
        // delete and after the undo.
        DistanceJointProxy joint = new DistanceJointProxy("rope");
        joint.setEntityA(a);
        joint.setEntityB(b);
        a.addJoint(joint);
        b.addJoint(joint);
        Game game = new Game(null);
        game.addEntity(a, 0f, 0, true, false);
        game.addEntity(b, 0f, 0, true, false);
        // Adding the joint to the game creates its renderable, which the delete must remove.
        game.addJoint(joint);
        // The tree is built only down to the layer nodes, so no entity node exists when the layer
        // is deleted.
        LayerNode layerNode = firstLayerNode(map);

        LayerNode.DeleteLayerUndoable undoable = layerNode.new DeleteLayerUndoable();
        // The delete must reach the joint through the entities themselves, since their nodes were
        // never built.
        undoable.deleteLayer();
        assertTrue(map.getLayers().isEmpty());
        assertTrue(layer.getEntities().isEmpty());
        assertTrue(a.getJoints().isEmpty());
        assertTrue(b.getJoints().isEmpty());
        assertNull(joint.getJointRenderable());

        // Undo restores the layer, both entities, the joint on both ends and its renderable.
        undoable.undo();
        assertEquals(1, map.getLayers().size());
        assertEquals(2, layer.getEntities().size());
        assertTrue(a.getJoints().contains(joint));
        assertTrue(b.getJoints().contains(joint));
        assertNotNull(joint.getJointRenderable());
    }
}
