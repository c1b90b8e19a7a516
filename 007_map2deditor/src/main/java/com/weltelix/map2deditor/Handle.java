package com.weltelix.map2deditor;

import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.resource.Model;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.openide.nodes.Node;

/**
 * A small marker in the view that the user picks and drags to edit something else, such as a
 * joint anchor. Its body has no fixtures, so it never collides. Subclasses tie its position,
 * depth, visibility and lock state to what it edits.
 */
public abstract class Handle extends EditableEntity {

    /**
     * Width and height of the marker in world units.
     */
    public static final float HANDLE_SIZE = 0.5f;
    /**
     * Set on the renderer before every draw, since the thickness is a renderer setting rather than
     * part of the model.
     */
    public static final float HANDLE_LINE_THICKNESS = 2.0f;
    /**
     * A diamond outline, five floats a vertex (x, y, z, u, v), drawn as a line loop.
     */
    private static final float[] markerData = {
        0.0f, 0.5f, 0.0f, 0.5f, 1.0f,
        0.5f, 0.0f, 0.0f, 1.0f, 0.5f,
        0.0f, -0.5f, 0.0f, 0.5f, 0.0f,
        -0.5f, 0.0f, 0.0f, 0.0f, 0.5f
    };
    /**
     * Shared by every handle that does not set a model of its own.
     */
    private static final Model markerModel = new Model(Model.Mode.LINE_LOOP, markerData, 1.0f, 1.0f);

    /**
     * Constructor.
     *
     * @param game the editor game this handle belongs to
     */
    public Handle(Game game) {
        super(game);
        // Subclasses may replace or clear this model; render skips a null one.
        setModel(markerModel);
        // The model spans -0.5 to 0.5, so a scale of 0.5 draws a diamond 0.5 units across, with
        // tips 0.25 from the body position.
        setScale(new Vector2f(HANDLE_SIZE, HANDLE_SIZE));
    }

    /**
     * A handle has no properties node of its own; subclasses that edit a joint return its node.
     */
    @Override
    public Node getNode() {
        return null;
    }

    /**
     * Draws the model in the tint at getZPos, which subclasses override to follow what they edit,
     * and only while isVisible says so.
     */
    @Override
    public void render(Renderer renderer) {
        if (isVisible() && getModel() != null) {
            renderer.setLineThickness(HANDLE_LINE_THICKNESS);
            renderer.renderModel(getModel(), null,
                    new Vector3f(getBody().getPosition().x, getBody().getPosition().y, getZPos()),
                    getWidth(), getHeight(), 0, null, getBody().getAngle(), getTint(), getAlpha());
        }
    }
}
