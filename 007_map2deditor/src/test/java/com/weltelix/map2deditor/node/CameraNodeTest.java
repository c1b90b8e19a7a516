/*
 * Builds a map with three cameras and a node tree over them: a map node, a cameras node, and one
 * node per camera. Each test deletes cameras through a node's DeleteCameraUndoable and then reads
 * activeCameraIndex back from the map. The cases cover deleting a camera before the active one,
 * deleting the active camera when it is last, and undoing a delete.
 */
package com.weltelix.map2deditor.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.model.CameraProxy;
import com.weltelix.projectdata.PropertyUtils;

import java.awt.EventQueue;

import org.junit.Test;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * Deleting a camera keeps the map's active camera index inside the camera list.
 */
public class CameraNodeTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with cameras c0, c1 and c2 in
     * that order.
     */
    private final Map2D map = new Map2D("map");
    private final CameraProxy[] cameras = {new CameraProxy("c0"), new CameraProxy("c1"), new CameraProxy("c2")};
    private final Node[] cameraNodes;

    public CameraNodeTest() throws Exception {
        for (CameraProxy camera : cameras) {
            map.addCamera(camera);
        }
        // The cameras' own setup events are delivered on the EDT; let them pass before the nodes
        // listen, since these nodes have no editor to mark modified.
        EventQueue.invokeAndWait(() -> { });
        CameraNodeFactory factory = new CameraNodeFactory(map);
        // The map's camera list changes reach the factory through this listener, so the nodes
        // follow deletions and undo.
        map.addWeakPropertyChangeListener(factory, false);
        CamerasNode camerasNode = new CamerasNode(null, map, Children.create(factory, false));
        MapNode mapNode = new MapNode(null, map);
        mapNode.getChildren().add(new Node[]{camerasNode});
        // getNodes(true) builds the nodes now, in the same order as the cameras array.
        cameraNodes = camerasNode.getChildren().getNodes(true);
    }

    /**
     * Deletes the camera behind the node at index and returns the map's active index afterwards.
     */
    private int delete(int index) {
        ((CameraNode) cameraNodes[index]).new DeleteCameraUndoable().deleteCamera();
        return PropertyUtils.getPropertyInt(map, "activeCameraIndex");
    }

    @Test
    public void activeCameraStaysTheSameWhenAnEarlierOneIsDeleted() {
        map.setProperty("activeCameraIndex", 2);

        // Active index 2 points at c2. Deleting c0 leaves c1 and c2, so the index becomes 1 to
        // keep pointing at c2.
        assertEquals(1, delete(0));
        assertSame(cameras[2], map.getActiveCamera());
    }

    @Test
    public void deletingTheLastActiveCameraActivatesTheOneBefore() {
        map.setProperty("activeCameraIndex", 2);

        // Deleting c2, which was active and last, leaves c0 and c1. The index drops from 2 to 1 so
        // it stays inside the list.
        assertEquals(1, delete(2));
        assertSame(cameras[1], map.getActiveCamera());
    }

    @Test
    public void undoPutsTheCameraBackAtItsPlaceAndRestoresTheIndex() {
        map.setProperty("activeCameraIndex", 1);
        // With c1 active at index 1, deleting it moves c2 into index 1. Undo must put c1 back at
        // index 1 and make it active again.
        CameraNode.DeleteCameraUndoable undoable = ((CameraNode) cameraNodes[1]).new DeleteCameraUndoable();
        undoable.deleteCamera();
        assertSame(cameras[2], map.getActiveCamera());

        undoable.undo();
        assertSame(cameras[1], map.getCameras().get(1));
        assertSame(cameras[1], map.getActiveCamera());
        assertEquals(3, map.getCameras().size());
    }
}
