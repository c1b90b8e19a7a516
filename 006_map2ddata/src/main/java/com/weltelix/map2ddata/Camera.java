/*
 * Holds a camera's settings as named properties on a Base object, and init seeds defaults for
 * position, orientation, perspective flag, field of view, near and far planes and viewport size.
 */
package com.weltelix.map2ddata;

import com.weltelix.projectdata.Base;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class Camera extends Base {

    //
    // Constants
    //
    public static final String     PROP_POSITION            = "position",
                                   PROP_ORIENTATION         = "orientation",
                                   PROP_PERSPECTIVE         = "perspective",
                                   PROP_PERSPECTIVE_FOV     = "perspectiveFov",
                                   PROP_NEAR_PLANE          = "nearPlane",
                                   PROP_FAR_PLANE           = "farPlane",
                                   PROP_VIEWPORT_SIZE       = "viewportSize";

    //
    // Constructors
    //
    public Camera() {
        init();
    }

    public Camera(String name) {
        super(name);
        init();
    }

    /**
     * Copies through super(rhs) and skips init, so this constructor adds no defaults of its own.
     */
    public Camera(Camera rhs) {
        super(rhs);
    }

    //
    // Implementation
    //
    private void init() {
        setProperty(PROP_POSITION, new Vector3f());
        setProperty(PROP_ORIENTATION, new Vector3f());
        // Perspective, field of view and plane distances are stored as strings, while position,
        // orientation and viewport size are stored as vecmath vectors.
        setProperty(PROP_PERSPECTIVE, "true");
        setProperty(PROP_PERSPECTIVE_FOV, "80.0");
        setProperty(PROP_NEAR_PLANE, "1.0");
        setProperty(PROP_FAR_PLANE, "1000.0");
        setProperty(PROP_VIEWPORT_SIZE, new Vector2f(32,24));
    }
}
