package ca.fentatec.jdryad.render;

import ca.fentatec.jdryad.resource.Effect;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.Model;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Something that can render.
 */
public abstract class Renderer {

    // coordinate system
    public abstract CoordinateSystem getCoordinateSystem();

    /**
     * Screen position of the drawing canvas, in AWT integer pixel coordinates.
     */
    public abstract Point getCanvasScreenPosition();

    public abstract boolean contains(Vector2f point);

    public abstract boolean hasFocus();

    public abstract void setFocus(boolean focus);

    // rendering begin/end
    public void begin() {
        // A null effect means begin with no effect.
        begin(null);
    }

    /**
     * Every begin must be matched by end; RenderManager calls it once per effect in each layer.
     */
    public abstract void begin(Effect effect);

    public abstract void end();

    // clear    
    public abstract void clear(Vector4f clearColor);

    // render
    public abstract void setLineThickness(float thickness);

    /**
     * The thickness is passed per call here; setLineThickness above sets it separately.
     */
    public abstract void renderLine(Vector3f startingPosition, Vector3f endingPosition, float lineThickness, Vector3f rgb, float alpha);

    // render an image
    public abstract void renderImage(Image image, Vector3f position, float width, float height, Rectangle2D.Float sourceRectangle, float rotation, Vector4f rgba, float alpha);
    
    /**
     * Draws the whole image at its own width and height, with no source rectangle, rotation or
     * tint, at alpha 1.
     */
    public void renderImage(Image image, Vector3f position) {
        renderImage(image, position, image.getWidth(), image.getHeight(), null, 0, null, 1.0f); 
    }
      
    // render a model and the proper image texure(s)
    public abstract void renderModel(Model model, Image image, Vector3f position, float width, float height, float depth, Rectangle2D.Float sourceRectangle, float rotation, Vector4f rgba, float alpha);
    
}
