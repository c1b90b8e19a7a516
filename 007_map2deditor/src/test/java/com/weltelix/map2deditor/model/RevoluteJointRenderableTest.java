package com.weltelix.map2deditor.model;

import static org.junit.Assert.assertEquals;

import com.weltelix.map2deditor.Game;

import javax.vecmath.Vector2f;

import org.jbox2d.dynamics.joints.RevoluteJointDef;
import org.junit.Test;

/**
 * A revolute joint turns about an anchor placed between its bodies. Needs a display for GL.
 */
public class RevoluteJointRenderableTest {

    @Test
    public void referenceAngleIsSeenFromTheAnchorInTheWorld() {
        Game game = new Game(null);
        EntityProxy left = new EntityProxy("left");
        EntityProxy right = new EntityProxy("right");
        left.setProperty("position", new Vector2f(2, 0));
        right.setProperty("position", new Vector2f(4, 0));
        // Both bodies lie on the x axis, 2 apart, so the anchor midway is at (3, 0).
        game.addEntity(left, 0f, 0, true, false);
        game.addEntity(right, 0f, 0, true, false);
        RevoluteJointProxy hinge = new RevoluteJointProxy("hinge");
        hinge.setEntityA(left);
        hinge.setEntityB(right);

        RevoluteJointRenderable.initializeJointProxy(hinge);
        // Pi and -pi are the same direction, but the assertion's tolerance does not wrap around,
        // so the sign is part of what is checked.
        RevoluteJointDef def = RevoluteJointRenderable.createRevoluteJointDef(hinge);

        // The anchor is midway, at (3, 0): body A lies left of it, body B right of it.
        assertEquals(-Math.PI, def.referenceAngle, 1e-5);
    }
}
