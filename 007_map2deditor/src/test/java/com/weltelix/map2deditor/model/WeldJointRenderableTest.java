package com.weltelix.map2deditor.model;

import static org.junit.Assert.assertEquals;

import com.weltelix.map2deditor.Game;

import javax.swing.SwingUtilities;
import javax.vecmath.Vector2f;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.junit.Test;

/**
 * A weld joint holds its bodies as they were placed, also after one is moved while editing.
 * Needs a display for GL.
 */
public class WeldJointRenderableTest {

    /**
     * JUnit builds a new instance for each test, so every test starts from a fresh game and
     * freshly placed bodies.
     */
    private final Game game = new Game(null);
    private final EntityProxy beam = new EntityProxy("beam");
    private final EntityProxy crate = new EntityProxy("crate");
    private final WeldJointProxy weld = new WeldJointProxy("weld");

    public WeldJointRenderableTest() {
        // Gravity pulls the dynamic crate down, so only the weld keeps it at y = 0.
        game.setGravity(new Vec2(0, -10));
        beam.setProperty("position", new Vector2f(0, 0));
        crate.setProperty("position", new Vector2f(2, 0));
        crate.setProperty("bodyType", "dynamic");
        game.addEntity(beam, 0f, 0, true, false);
        game.addEntity(crate, 0f, 0, true, false);
        // the shapes a model gives its entity; a weld needs bodies that can turn
        for (EntityProxy entity : new EntityProxy[]{beam, crate}) {
            PolygonShape shape = new PolygonShape();
            shape.setAsBox(0.5f, 0.5f);
            entity.getEntityRenderable().getBody().createFixture(shape, 1f);
        }
        weld.setEntityA(beam);
        weld.setEntityB(crate);
        beam.addJoint(weld);
        crate.addJoint(weld);
        game.addJoint(weld);
        // The pending entity events must be in before the first update steps a body.
        flushEvents();
        game.setPaused(true);
        game.update(0.01);
    }

    /**
     * Entity events are delivered on the UI thread, as the editor runs there; this waits until the
     * pending ones are in, so they do not reach a body while it steps.
     */
    private static void flushEvents() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Runs the given number of steps at 60 Hz, so 60 steps make one simulated second. The game is
     * paused again afterwards, as it is while editing.
     */
    private void play(int steps) {
        game.setPaused(false);
        for (int i = 0; i < steps; i++) {
            game.update(1 / 60.0);
        }
        game.setPaused(true);
    }

    @Test
    public void weldHoldsTheBodiesWhilePlaying() {
        play(60);
        Vec2 position = crate.getEntityRenderable().getBody().getPosition();
        // After a second under gravity, the crate is still within 0.05 of where it was welded.
        assertEquals(2f, position.x, 0.05f);
        assertEquals(0f, position.y, 0.05f);
    }

    @Test
    public void movingAnEntityWhilePausedWeldsItWhereItIs() {
        // Moves the crate 3 straight above the beam, with its angle kept at 0.
        crate.getEntityRenderable().getBody().setTransform(new Vec2(0, 3), 0);
        // what the translate tool does on release
        crate.getEntityRenderable().updateProperties();
        flushEvents();
        play(60);
        Vec2 position = crate.getEntityRenderable().getBody().getPosition();
        assertEquals(0f, position.x, 0.05f);
        assertEquals(3f, position.y, 0.05f);
    }
}
