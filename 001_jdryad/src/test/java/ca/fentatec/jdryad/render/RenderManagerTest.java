/*
 * Checks the render manager's drawing order. RecordingRenderer writes its begin and end calls, and
 * each Named renderable writes its name, into one shared list. Renderables register under a pass
 * number, and render(0) is expected to draw only pass 0, with one begin/end batch per layer and
 * layers in ascending signed order. The second test checks that a registered renderable stays
 * registered when its layer changes, and that deregistering it removes it.
 */
package ca.fentatec.jdryad.render;

import static org.junit.Assert.assertEquals;

import ca.fentatec.jdryad.resource.Effect;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.Model;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;
import org.junit.Test;

public class RenderManagerTest {

    private final List<String> drawn = new ArrayList<String>();
    private final RenderManager manager = new RenderManager();
    /**
     * When true, begin and end are not recorded, so the list holds only the names of drawn
     * renderables.
     */
    private boolean drawnWithoutBatches;

    private class Named extends Renderable {
        private final String name;

        Named(String name, int layer) {
            // The renderable is bound to this test's manager when it is built; registering it is a
            // separate call.
            super(manager);
            this.name = name;
            setLayer(layer);
        }

        @Override
        public void render(Renderer r) {
            drawn.add(name);
        }
    }

    private class RecordingRenderer extends Renderer {
        @Override public CoordinateSystem getCoordinateSystem() { return null; }
        @Override public Point getCanvasScreenPosition() { return null; }
        @Override public boolean contains(Vector2f point) { return false; }
        @Override public boolean hasFocus() { return false; }
        @Override public void setFocus(boolean focus) {}
        @Override public void begin(Effect effect) { if (!drawnWithoutBatches) drawn.add("begin"); }
        @Override public void end() { if (!drawnWithoutBatches) drawn.add("end"); }
        @Override public void clear(Vector4f clearColor) {}
        @Override public void setLineThickness(float thickness) {}
        @Override public void renderLine(Vector3f s, Vector3f e, float t, Vector3f rgb, float alpha) {}
        @Override public void renderImage(Image image, Vector3f p, float w, float h, Rectangle2D.Float src, float rot, Vector4f rgba, float scale) {}
        @Override public void renderModel(Model m, Image i, Vector3f p, float w, float h, float rot, Rectangle2D.Float src, float scale, Vector4f rgba, float alpha) {}
    }

    @Test
    public void layersDrawInAscendingSignedOrder() {
        manager.setRenderer(new RecordingRenderer());
        manager.registerRenderable(new Named("top", 2), 0);
        manager.registerRenderable(new Named("bottom", -5), 0);
        manager.registerRenderable(new Named("middle", 0), 0);
        // This is pass 1 with the lowest layer of all, and its absence from the result shows that
        // render(0) draws pass 0 only.
        manager.registerRenderable(new Named("otherPass", -9), 1);

        manager.render(0);

        // The layers go -5, then 0, then 2: the order follows the signed layer value, not the
        // order of registration.
        assertEquals(Arrays.asList("begin", "bottom", "end", "begin", "middle", "end", "begin", "top", "end"), drawn);
    }

    @Test
    public void layerChangeMovesRegisteredRenderable() {
        drawnWithoutBatches = true;
        manager.setRenderer(new RecordingRenderer());
        Named a = new Named("a", 1);
        Named b = new Named("b", 2);
        manager.registerRenderable(a, 0);
        manager.registerRenderable(b, 0);
        // The layer is changed after registration, so the renderable must still be drawn once,
        // from its new layer.
        a.setLayer(3);
        manager.deregisterRenderable(b);

        manager.render(0);

        assertEquals(Arrays.asList("a"), drawn);
        // The count covers all layers, so moving a renderable between layers must not leave a
        // duplicate behind.
        assertEquals(1, manager.countNumRenderables());
    }
}
