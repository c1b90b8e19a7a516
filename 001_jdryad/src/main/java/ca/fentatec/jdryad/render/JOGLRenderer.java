/*
 * Draws lines, images and models with OpenGL onto a Swing GL panel, and every draw goes through
 * renderModel. That method loads the current effect with the texture region, tint, alpha and a
 * model-view-projection matrix built from the render manager's camera. It then binds the model's
 * buffers and issues the draw call. The effect and the line and quad models are static, so all
 * instances share them. begin picks the effect for later draws, end does nothing, and canvas size
 * and focus are read live from the panel.
 */
package ca.fentatec.jdryad.render;

import ca.fentatec.jdryad.resource.BasicEffect;
import ca.fentatec.jdryad.resource.Effect;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.Model;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.media.opengl.GL2;
import javax.media.opengl.awt.GLJPanel;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class JOGLRenderer extends Renderer
{
    /**
     * Passes zero sizes to the base class but reports the panel's current size, so coordinate
     * conversions follow resizes.
     */
    private class BackBufferCoordinateSystem extends CoordinateSystem
    {
        public BackBufferCoordinateSystem()
        {
            super(0, 0);
        }

        @Override
        public int getWidth()
        {
            return getDrawable().getWidth();
        }

        @Override
        public int getHeight()
        {
            return getDrawable().getHeight();
        }
    }

    private static final float[] lineData = { 0.5f, -0.5f, -0.5f, 1.0f, 0.0f, -0.5f, 0.5f, 0.5f, 0.0f, 1.0f };
    private static final float[] quadData = { -0.5f, 0.5f, 0.0f, 0.0f, 1.0f, -0.5f, -0.5f, 0.0f, 0.0f, 0.0f, 0.5f,
        0.5f, 0.0f, 1.0f, 1.0f, 0.5f, -0.5f, 0.0f, 1.0f, 0.0f };

    /**
     * Built once at class load against the render manager's shared drawable. Every instance uses
     * it whenever no other effect is chosen.
     */
    private static final BasicEffect basicEffect = new BasicEffect(RenderManager.getSharedResourcesDrawable());
    private static final Model lineModel = new Model(Model.Mode.LINES, lineData, 1.0f, 1.0f);
    private static final Model quadModel = new Model(Model.Mode.TRIANGLE_STRIP, quadData, 1.0f, 1.0f);

    private final RenderManager renderManager;
    private final GLJPanel drawable;
    private final BackBufferCoordinateSystem coordinateSystem = new BackBufferCoordinateSystem();
    private Effect currentEffect;

    private boolean focus = true;

    public JOGLRenderer(GLJPanel drawable, RenderManager renderManager)
    {
        this.drawable = drawable;
        this.currentEffect = basicEffect;
        this.renderManager = renderManager;

        // Enables transparency.
        GL2 gl = drawable.getGL().getGL2();
        // Adds the source colour unscaled and scales the destination by one minus the source
        // alpha. This is the blend for colours that are already multiplied by their alpha.
        gl.glBlendFunc(GL2.GL_ONE, GL2.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL2.GL_BLEND);
    }

    /** Returns the associated rendering canvas. */
    public GLJPanel getDrawable()
    {
        return drawable;
    }

    /** Returns the position of the rendering canvas with respect to the screen, or null if the canvas is invisible. */
    @Override
    public Point getCanvasScreenPosition()
    {
        if (drawable.isVisible())
        { return drawable.getLocationOnScreen(); }
        return null;
    }

    /** Returns the canvas's coordinate system. */
    @Override
    public CoordinateSystem getCoordinateSystem()
    {
        return coordinateSystem;
    }

    /** Returns true if the point is on the rendering canvas. */
    @Override
    public boolean contains(Vector2f point)
    {
        // The canvas must be visible here, since otherwise the position is null. Bounds are
        // inclusive: with the canvas at (100,50) and sized 800x600, the screen point (900,650)
        // gives (800,600) and counts as inside.
        Point pos = getCanvasScreenPosition();
        float x = point.x - pos.x;
        float y = point.y - pos.y;
        if (x >= 0.0f && x <= getCoordinateSystem().getWidth() && y >= 0.0f && y <= getCoordinateSystem().getHeight())
        { return true; }
        return false;
    }

    /** Returns true if the rendering canvas has focus. */
    @Override
    public boolean hasFocus()
    {
        // Needs both Swing focus and the flag from setFocus, which starts true.
        if (drawable.isFocusOwner() && focus)
        { return true; }
        return false;
    }

    /** Tells the rendering canvas whether it has focus. */
    @Override
    public void setFocus(boolean focus)
    {
        this.focus = focus;
    }

    /** Begins rendering with the given effect, or the basic effect if it is null. */
    @Override
    public void begin(Effect effect)
    {
        // The chosen effect stays current for every later render call until the next begin.
        if (effect == null)
        { effect = basicEffect; }
        if (currentEffect != effect)
        { currentEffect = effect; }
    }

    /** Stops rendering. */
    @Override
    public void end()
    {
    }

    /** Clears the background buffer. */
    @Override
    public void clear(Vector4f color)
    {
        GL2 gl = drawable.getGL().getGL2();

        gl.glClearColor(color.x, color.y, color.z, color.w);
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
    }

    /** Sets the thickness of lines drawn in pixels. */
    @Override
    public void setLineThickness(float thickness)
    {
        GL2 gl = drawable.getGL().getGL2();

        // Line width is persistent GL state, so it also affects later line draws until it is set
        // again.
        gl.glLineWidth(thickness);
    }

    /**
     * Draws a line from lineStart to lineEnd, with a defined thickness (pixel width), colour, and alpha (0.0 for
     * transparent and 1.0 for opaque).
     */
    @Override
    public void renderLine(Vector3f lineStart, Vector3f lineEnd, float thickness, Vector3f color, float alpha)
    {
        Vector3f lineCenter = new Vector3f(lineEnd);
        lineCenter.add(lineStart);
        lineCenter.scale(0.5f);

        // The signed differences act as per-axis scale factors for the line model, so a negative
        // one mirrors it. Example: start (0,0,0) and end (2,4,0) give center (1,2,0), width -2,
        // height 4 and depth 0.
        float width = lineStart.x - lineEnd.x;
        float height = lineEnd.y - lineStart.y;
        float depth = lineEnd.z - lineStart.z;

        setLineThickness(thickness);

        // The colour goes in as an opaque tint; transparency comes only from the separate alpha.
        renderModel(lineModel, null, lineCenter, width, height, depth, null, 0.0f,
            new Vector4f(color.x, color.y, color.z, 1.0f), alpha);
    }

    /**
     * Draws an image to the rendering canvas. If sourceRegion is null, the whole image is drawn. The rotationAngle is
     * in radians.
     */
    @Override
    public void renderImage(Image image, Vector3f position, float width, float height,
        Rectangle2D.Float sourceRegion, float rotationAngle, Vector4f tint, float alpha)
    {
        renderModel(quadModel, image, position, width, height, 1.0f, sourceRegion, rotationAngle, tint, alpha);
    }

    /** Renders a model. */
    @Override
    public void renderModel(Model model, Image texture, Vector3f position, float width, float height, float depth,
        Rectangle2D.Float sourceRegion, float rotationAngle, Vector4f tint, float alpha)
    {
        if (model.getModelID() == 0)
        { return; } // Model has no data. Quit rendering.

        GL2 gl = drawable.getGL().getGL2();

        gl.glActiveTexture(GL2.GL_TEXTURE0);
        // Without a texture, the binding on unit 0 is left as it was, and the effect receives only
        // null.
        if (texture != null)
        { gl.glBindTexture(GL2.GL_TEXTURE_2D, texture.getTextureID()); }

        // Set effect parameters
        currentEffect.setImage(texture);
        // The offset and scale arrays are written in place, so without a texture they keep their
        // values from the previous draw.
        if (texture != null)
        {
            currentEffect.getTextureOffset()[0] = texture.getTextureCoords().left();
            currentEffect.getTextureOffset()[1] = texture.getTextureCoords().bottom();
            currentEffect.getTextureScale()[0] =
                texture.getTextureCoords().right() - texture.getTextureCoords().left();
            currentEffect.getTextureScale()[1] =
                texture.getTextureCoords().top() - texture.getTextureCoords().bottom();
            if (sourceRegion != null)
            {
                // sourceRegion is a fraction of the image, mapped into the image's own
                // texture-coordinate range. Example: left 0.25, right 0.75 and a region with x 0.5
                // and width 0.5 give offset 0.5 and scale 0.25, covering 0.5 to 0.75.
                currentEffect.getTextureOffset()[0] += sourceRegion.x * currentEffect.getTextureScale()[0];
                currentEffect.getTextureOffset()[1] += sourceRegion.y * currentEffect.getTextureScale()[1];
                currentEffect.getTextureScale()[0] *= sourceRegion.width;
                currentEffect.getTextureScale()[1] *= sourceRegion.height;
            }
        }

        currentEffect.setTint(tint);
        currentEffect.setAlpha(alpha);

        // Model-View-Projection matrix.
        Matrix4f mvp = new Matrix4f(renderManager.getCamera().getProjectionMatrix());
        mvp.mul(renderManager.getCamera().getViewMatrix());

        Matrix4f modelTransform = new Matrix4f(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 1.0f);
        Matrix4f translationMatrix = new Matrix4f(1.0f, 0.0f, 0.0f, position.x, 0.0f, 1.0f, 0.0f, position.y,
            0.0f, 0.0f, 1.0f, position.z, 0.0f, 0.0f, 0.0f, 1.0f);
        // Multiplying translate, rotate and scale in this order means a vertex is scaled first,
        // then turned about Z, then moved to position. Scaling after rotating would skew rotated
        // shapes.
        modelTransform.mul(translationMatrix);
        Matrix4f rotMatrix = new Matrix4f();
        rotMatrix.rotZ(rotationAngle);
        modelTransform.mul(rotMatrix);
        // The requested size is divided by the model's own size, which turns it into a scale
        // factor; depth is used as given. Example: width 64 on a model of width 1 scales by 64.
        width /= model.getWidth();
        height /= model.getHeight();
        Matrix4f scaleMatrix = new Matrix4f(width, 0.0f, 0.0f, 0.0f, 0.0f, height, 0.0f, 0.0f, 0.0f, 0.0f,
            depth, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f);
        modelTransform.mul(scaleMatrix);
        mvp.mul(modelTransform);

        currentEffect.setMVPMatrix(mvp);

        // Bind buffers.
        model.bindBuffers(gl);
        model.enableVertexAttribArrays(gl);

        currentEffect.use(gl);

        // Draw
        if (model.getIndexData() == null)
        { gl.glDrawArrays(model.getMode().getGLMode(), 0, model.numVertices()); }
        else
        {
            // Indexed models draw through their index data using its own data type; unindexed
            // models draw their vertices in order.
            gl.glDrawElements(model.getMode().getGLMode(), model.numIndices(), model.getIndexDataType()
                .getGLDataType(), model.getIndexData());
        }

        // Disable vertex attribute arrays.
        model.disableVertexAttribArrays(gl);

        // Unbinding the array buffer keeps later GL calls from reading this model's vertex buffer.
        gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
    }
}
