package com.weltelix.map2deditor.node;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void deletingALayerWithJointsBeforeExpandingItsEntitiesIsUndone() throws Exception {
        Map2D map = new Map2D("map");
        Layer layer = new Layer("ground");
        map.addLayer(layer);
        EntityProxy a = new EntityProxy("a");
        EntityProxy b = new EntityProxy("b");
        layer.addEntity(a);
        layer.addEntity(b);
        DistanceJointProxy joint = new DistanceJointProxy("rope");
        joint.setEntityA(a);
        joint.setEntityB(b);
        a.addJoint(joint);
        b.addJoint(joint);
        Game game = new Game(null);
        game.addEntity(a, 0f, 0, true, false);
        game.addEntity(b, 0f, 0, true, false);
        game.addJoint(joint);
        Map2DEditorTopComponent[] editor = new Map2DEditorTopComponent[1];
        EventQueue.invokeAndWait(() -> editor[0] = new Map2DEditorTopComponent());

        LayerNodeFactory factory = new LayerNodeFactory(map);
        LayersNode layersNode = new LayersNode(null, map, Children.create(factory, false));
        MapNode mapNode = new MapNode(editor[0], map);
        mapNode.getChildren().add(new Node[]{layersNode});
        LayerNode layerNode = (LayerNode) layersNode.getChildren().getNodes(true)[0];

        LayerNode.DeleteLayerUndoable undoable = layerNode.new DeleteLayerUndoable();
        undoable.deleteLayer();
        assertTrue(map.getLayers().isEmpty());
        assertTrue(layer.getEntities().isEmpty());
        assertTrue(a.getJoints().isEmpty());
        assertTrue(b.getJoints().isEmpty());
        assertNull(joint.getJointRenderable());

        undoable.undo();
        assertEquals(1, map.getLayers().size());
        assertEquals(2, layer.getEntities().size());
        assertTrue(a.getJoints().contains(joint));
        assertTrue(b.getJoints().contains(joint));
        assertNotNull(joint.getJointRenderable());
    }
}
