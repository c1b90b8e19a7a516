/*
 * Tests that the insert-point and remove-point undoables put the same point object back at the
 * same index, and that a polygon is valid only from three to eight points. A new polygon shape
 * starts with four points, as the sizes checked here show.
 */
package com.weltelix.model2ddata;

import java.awt.geom.Point2D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class ShapeTest {

    @Test
    public void insertedPointIsUndoneAndRedoneAtItsIndex() {
        Shape s = new Shape(Shape.ShapeType.POLYGON_SHAPE);
        Point2D.Float p = new Point2D.Float(0f, -0.4f);
        // The edit is built before insertPoint. Four default points plus one gives 5, with p at
        // index 2.
        Shape.InsertPointUndoable edit = s.new InsertPointUndoable(p, 2);
        s.insertPoint(p, 2);
        assertEquals(5, s.getPoints().size());

        edit.undo();
        assertEquals(4, s.getPoints().size());
        assertFalse(s.getPoints().contains(p));

        edit.redo();
        assertSame(p, s.getPoints().get(2));
    }

    @Test
    public void removedPointComesBackAtItsOldIndex() {
        Shape s = new Shape(Shape.ShapeType.POLYGON_SHAPE);
        Point2D.Float p = s.getPoints().get(1);
        // p is at index 1, which is both what getIndex reports and what removePoint returns. After
        // redo, getIndex gives -1 because p is no longer in the shape.
        Shape.RemovePointUndoable edit = s.new RemovePointUndoable(p, s.getIndex(p));
        assertEquals(1, s.removePoint(p));
        assertEquals(3, s.getPoints().size());

        edit.undo();
        assertSame(p, s.getPoints().get(1));
        edit.redo();
        assertEquals(-1, s.getIndex(p));
    }

    @Test
    public void polygonIsValidOnlyFromThreeToEightPoints() {
        Shape s = new Shape(Shape.ShapeType.POLYGON_SHAPE);
        // Four default points plus four inserted ones make 8, which is valid. One more makes 9,
        // which is not, and the loop then removes points down to 2, which is also invalid.
        for (int i = 0; i < 4; i++) {
            s.insertPoint(new Point2D.Float(0.1f * i, 0.4f), 0);
        }
        assertTrue(s.isValid());
        s.insertPoint(new Point2D.Float(0f, 0f), 0);
        assertFalse("9 points", s.isValid());

        while (s.getPoints().size() > 2) {
            s.removePoint(s.getPoints().get(0));
        }
        assertFalse("2 points", s.isValid());
    }
}
