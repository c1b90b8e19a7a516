package com.weltelix.map2deditor.model;

import ca.fentatec.jdryad.resource.Model;

import javax.vecmath.Vector2f;

import org.jbox2d.dynamics.Body;

/**
 * An abstract class to be implemented by adapters for the various
 * types of models supported by the editor.
 */
public abstract class ModelProxy {

    /**
     * Creates a {@link Model} from the polygon vertices.  Includes triangles
     * that approximate the faces.  To get the actual vertices and edges
     * use {@link #convertOutlineToModel()}.
     * 
     * @param textureWidth The width of the texture.
     * @param textureHeight The height of the texture.
     * @return A {@link Model} that can be rendered by the system.
     */
    public abstract Model convertToModel(float textureWidth, float textureHeight);

    /**
     * Creates a {@link Model} from the polygon vertices.  Only includes
     * points and lines.
     *
     * @return A {@link Model} that can be rendered by the system.
     */
    public abstract Model convertOutlineToModel();

    /**
     * Populates the fixtures of the {@link Body}
     * based on the model and scale.
     * @param body The body to add the fixtures to.
     * @param scale The scale to apply to the body parameters.
     */
    public abstract void decorateBody(Body body, Vector2f scale);
}
