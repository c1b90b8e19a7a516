/*
 * Extends the data model camera with a renderable and a tree node. Both fields are transient, so
 * Java serialization of the camera leaves them out.
 */
package com.weltelix.map2deditor.model;

import com.weltelix.map2ddata.Camera;
import com.weltelix.map2deditor.node.CameraNode;

public class CameraProxy extends Camera {

    private transient CameraRenderable cameraRenderable;

    private transient CameraNode node;

    public CameraProxy() {
        super();
    }

    public CameraProxy(String id) {
        super(id);
    }

    /**
     * A copy starts with no renderable and no node; the setters have to link it again.
     */
    public CameraProxy(CameraProxy rhs) {
        super(rhs);
        cameraRenderable = null;
        node = null;
    }

    public CameraRenderable getCameraRenderable() {
        return cameraRenderable;
    }

    public void setCameraRenderable(CameraRenderable cameraRenderable) {
        this.cameraRenderable = cameraRenderable;
    }

    public CameraNode getNode() {
        return node;
    }

    public void setNode(CameraNode node) {
        this.node = node;
    }

    /**
     * Without a node the camera cannot reach its map and counts as inactive; otherwise the map
     * reached through the node decides.
     */
    public boolean isActiveCamera() {
        boolean result = false;
        if (this.node != null) {
            result = node.getMapNode().getMap().isActiveCamera(this);
        }
        return result;
    }
}
