package com.weltelix.map2deditor.undoable;

import static org.junit.Assert.assertEquals;

import com.weltelix.map2deditor.Game;
import com.weltelix.map2deditor.model.EntityProxy;
import com.weltelix.map2deditor.model.EntityRenderable;
import com.weltelix.projectdata.PropertyUtils;

import javax.swing.SwingUtilities;
import javax.vecmath.Vector2f;

import org.jbox2d.common.Vec2;
import org.junit.Test;

/**
 * An entity's transform change, as a drag or a run of the simulation leaves it, is undone and
 * redone on the body and in the entity's properties. Needs a display for GL.
 */
public class UpdateEntityUndoableTest {

    @Test
    public void undoAndRedoPutBodyAndPropertiesBack() throws Exception {
        Game game = new Game(null);
        EntityProxy proxy = new EntityProxy("box");
        proxy.setProperty("position", new Vector2f(1, 2));
        proxy.setProperty("bodyType", "dynamic");
        game.addEntity(proxy, 0f, 0, true, false);
        // property events come on the UI thread; let those of the setup in before stepping
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
        // One step before the edit is built, so the renderable and its body exist for the undoable
        // to read.
        game.update(0.01);
        EntityRenderable box = proxy.getEntityRenderable();

        // Built before the change: it takes the old transform, position (1, 2), angle 0 and scale
        // 1, which undo must restore.
        UpdateEntityUndoable undoable = new UpdateEntityUndoable(box);
        // what a run of the simulation leaves behind: moved, turned, still moving
        game.setPaused(false);
        game.update(0.5);
        box.getBody().setTransform(new Vec2(4, -3), 0.5f);
        box.setScale(new Vector2f(2, 2));
        undoable.setNewValues(box.getBody().getPosition(), box.getBody().getAngle(), box.getScale());
        // The body is moved after setNewValues, yet redo still lands on (4, -3), so the new
        // position is held apart from the body's own vector.
        box.getBody().getPosition().set(99, 99);
        game.setPaused(true);

        undoable.undo();
        assertEquals(new Vec2(1, 2), box.getBody().getPosition());
        assertEquals(0f, box.getBody().getAngle(), 1e-6f);
        assertEquals(new Vector2f(1, 1), box.getScale());
        // Undo also stops the body: the velocity left by the run is zero afterwards.
        assertEquals(new Vec2(), box.getBody().getLinearVelocity());
        assertEquals(new Vector2f(1, 2), PropertyUtils.getPropertyVector2f(proxy, "position"));

        undoable.redo();
        assertEquals(new Vec2(4, -3), box.getBody().getPosition());
        assertEquals(0.5f, box.getBody().getAngle(), 1e-6f);
        assertEquals(new Vector2f(2, 2), PropertyUtils.getPropertyVector2f(proxy, "scale"));
        // The angle property is in degrees: 0.5 rad is about 28.648.
        assertEquals((float) Math.toDegrees(0.5), PropertyUtils.getPropertyFloat(proxy, "angle"), 1e-3f);
    }
}
