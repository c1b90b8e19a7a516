/*
 * Checks Rectangle, which is built from two base points and a height, for rectangle overlap and
 * point containment, including a base that lies off the axes.
 */
package ca.fentatec.jdryad.math;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Vector2f;
import org.junit.Test;

public class RectangleTest {

    /**
     * Builds a rectangle whose base edge runs from (left, y) to (right, y), with the given height.
     */
    private static Rectangle box(float left, float right, float y, float height) {
        return new Rectangle(new Vector2f(left, y), new Vector2f(right, y), height);
    }

    @Test
    public void wideRectangleOnlyIntersectsWhatItTouches() {
        Rectangle ground = box(-10, 10, 0, 1);

        // The overlap check is run in both directions, because intersection must give the same
        // answer whichever rectangle it is called on.
        assertFalse(box(-8, 8, 3, 1).intersectsRectangle(ground));
        assertFalse(ground.intersectsRectangle(box(-8, 8, 3, 1)));
        assertTrue(box(4, 6, 1, 2).intersectsRectangle(ground));
        assertTrue(box(-20, 20, 0, 20).intersectsRectangle(ground));
    }

    @Test
    public void containsPointInsideRotatedRectangleOnly() {
        // The base runs along the diagonal y = x, so (1, 1) lies on it. (1, -1) is |1 - (-1)| / √2
        // ≈ 1.41 from that line, which is more than the height of 1 on either side.
        Rectangle diagonal = new Rectangle(new Vector2f(-2, -2), new Vector2f(2, 2), 1);

        assertTrue(diagonal.containsPoint(new Vector2f(1, 1)));
        assertFalse(diagonal.containsPoint(new Vector2f(1, -1)));
    }
}
