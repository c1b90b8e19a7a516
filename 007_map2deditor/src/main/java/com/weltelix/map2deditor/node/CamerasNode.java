package com.weltelix.map2deditor.node;

import com.weltelix.map2ddata.Map2D;
import com.weltelix.map2deditor.Map2DEditorTopComponent;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;

import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;

/**
 * Tree node grouping a map's cameras. It listens to the map so that the camera nodes show a change
 * of the active camera.
 */
public class CamerasNode extends BaseNode {

    public static final String CAMERAS_ICON_NAME = "com/weltelix/map2deditor/resources/camerasIcon_16x16.png";
    /**
     * Loaded once when the class loads and shared by every instance; the opened icon is the same
     * image.
     */
    public static final Image CAMERAS_ICON = ImageUtilities.loadImage(CAMERAS_ICON_NAME);

    private final Map2DEditorTopComponent mapEditor;
    private final Map2D map;

    public CamerasNode(Map2DEditorTopComponent mapEditor, Map2D key, Children children) throws IntrospectionException {
        super(children);
        this.mapEditor = mapEditor;
        this.map = key;
    }

    public Map2DEditorTopComponent getMapEditor() {
        return mapEditor;
    }

    public Map2D getMap() {
        return map;
    }

    /**
     * This node only groups the cameras, so it cannot be cut, copied, deleted or renamed.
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
        return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
        return CAMERAS_ICON;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events for any other property name are ignored.
        if (Map2D.PROP_ACTIVE_CAMERA_INDEX.equals(evt.getPropertyName())) {
            // Only camera nodes already built are refreshed; the others read the index when they
            // are made.
            for (Node node : getChildren().getNodes()) {
                // Children that are not camera nodes are skipped.
                if (node instanceof CameraNode) {
                    ((CameraNode) node).activeCameraChanged();
                }
            }
        }
    }

}
