/*
 * Drives the rotate tool without a real window. A stub renderer reports a 400 by 300 view, and key
 * events are pushed straight into every keyboard controller of the default controller environment.
 * The test presses R while nothing is selected and runs one input and tool update. It then selects
 * a body with R still held, updates again, and checks that the body's angle is still 0.
 * InputManager is reached through getInstance, so the test releases R and deactivates the tool at
 * the end to leave no held key behind.
 */
package com.weltelix.map2deditor.tool;

import static org.junit.Assert.assertEquals;

import ca.fentatec.jdryad.input.InputManager;
import ca.fentatec.jdryad.render.CoordinateSystem;
import ca.fentatec.jdryad.render.Renderer;
import ca.fentatec.jdryad.resource.Effect;
import ca.fentatec.jdryad.resource.Image;
import ca.fentatec.jdryad.resource.Model;

import com.weltelix.map2deditor.EditableEntity;
import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.Map2DEditorTopComponent;
import com.weltelix.map2deditor.model.EntityProxy;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

import org.junit.Test;

/**
 * The rotate tool turns the selected bodies while R is held. Needs a display for GL and AWT input.
 */
public class RotateToolTest {

    /** A view of 400 by 300 pixels at the top left of the screen. */
    private static class View extends Renderer {
        /**
         * Any size works as long as the tool can map points, and 400 by 300 is used here.
         */
        @Override public CoordinateSystem getCoordinateSystem() { return new CoordinateSystem(400, 300); }
        /**
         * With the canvas at the screen origin, screen and canvas coordinates are the same.
         */
        @Override public Point getCanvasScreenPosition() { return new Point(0, 0); }
        /**
         * Every point counts as inside the view.
         */
        @Override public boolean contains(Vector2f point) { return true; }
        /**
         * Always reports focus and ignores focus changes.
         */
        @Override public boolean hasFocus() { return true; }
        @Override public void setFocus(boolean focus) {}
        /**
         * The drawing calls do nothing, since only input and the body's angle are checked.
         */
        @Override public void begin(Effect effect) {}
        @Override public void end() {}
        @Override public void clear(Vector4f clearColor) {}
        @Override public void setLineThickness(float thickness) {}
        @Override public void renderLine(Vector3f s, Vector3f e, float t, Vector3f rgb, float alpha) {}
        @Override public void renderImage(Image image, Vector3f p, float w, float h, Rectangle2D.Float src, float rot, Vector4f rgba, float alpha) {}
        @Override public void renderModel(Model m, Image i, Vector3f p, float w, float h, float d, Rectangle2D.Float src, float rot, Vector4f rgba, float alpha) {}
    }

    /** Hands an R key event to the keyboards the way AWT delivers it to the input plugin. */
    private static void keyR(int id) {
        // Each keyboard controller is cast to AWTEventListener and given the event as if AWT had
        // dispatched it. The event has no modifiers, key code VK_R and character r.
        for (Controller c : ControllerEnvironment.getDefaultEnvironment().getControllers()) {
            if (c.getType() == Controller.Type.KEYBOARD) {
                ((AWTEventListener) c).eventDispatched(new KeyEvent(new Canvas(), id,
                        System.currentTimeMillis(), 0, KeyEvent.VK_R, 'r'));
            }
        }
    }

    @Test
    public void bodySelectedWhileTheKeyIsHeldStartsTheRotation() throws Exception {
        Game game = new Game(null);
        // The tools work against the game's renderer, so the stub must be set before the update
        // below.
        game.getRenderManager().setRenderer(new View());
        EntityProxy crate = new EntityProxy("crate");
        game.addEntity(crate, 0f, 0, true, false);
        Map2DEditorTopComponent[] editor = new Map2DEditorTopComponent[1];
        EventQueue.invokeAndWait(() -> editor[0] = new Map2DEditorTopComponent());
        SelectTool selectTool = new SelectTool(game, new ToolManager(game));
        // The rotate tool acts on whatever the select tool has selected.
        RotateTool rotateTool = new RotateTool(editor[0], game, selectTool);
        rotateTool.activate();
        InputManager input = InputManager.getInstance();
        // The press is only recorded here. input.update below makes it visible to the tool.
        keyR(KeyEvent.KEY_PRESSED);

        // R goes down while nothing is selected, then a body is selected with R still held.
        input.update();
        rotateTool.update(0.01);
        input.update();
        // The crate becomes selected while R is still down, and the next update must not turn it.
        selectTool.setSelected(new LinkedHashSet<EditableEntity>(Arrays.asList(crate.getEntityRenderable())));
        rotateTool.update(0.01);

        // The body keeps its starting angle of 0.
        assertEquals(0f, crate.getEntityRenderable().getBody().getAngle(), 1e-6f);
        // Releases R and deactivates the tool so the shared input state does not stay held.
        keyR(KeyEvent.KEY_RELEASED);
        input.update();
        rotateTool.deactivate();
    }
}
