/*
 * Tests Model2D's two flips and its flip undoable, the copying done by set, and the bounds of a
 * model with no shapes. The fixture is a single body part that holds a triangle and a circle, so
 * each expected value below can be worked out from its points.
 */
package com.weltelix.model2ddata;

import java.awt.geom.Point2D;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class Model2DTest {

    private static final float EPS = 1e-6f;

    /**
     * The polygon's default points are cleared so that it holds exactly the three points inserted
     * here. The circle has its center at (0.2, -0.2) and its edge at (0.3, -0.2), which gives a
     * radius of 0.1.
     */
    private Model2D modelWithPolygonAndCircle() {
        Model2D model = new Model2D();
        BodyPart bp = new BodyPart("body");
        Shape polygon = new Shape(Shape.ShapeType.POLYGON_SHAPE);
        polygon.getPoints().clear();
        polygon.insertPoint(new Point2D.Float(0.1f, 0.1f), 0);
        polygon.insertPoint(new Point2D.Float(0.4f, 0.1f), 1);
        polygon.insertPoint(new Point2D.Float(0.4f, 0.3f), 2);
        Shape circle = new Shape(Shape.ShapeType.CIRCLE_SHAPE);
        circle.getPoints().get(Shape.CIRCLE_CENTER_INDEX).setLocation(0.2f, -0.2f);
        circle.getPoints().get(Shape.CIRCLE_EDGE_INDEX).setLocation(0.3f, -0.2f);
        bp.addShape(polygon);
        bp.addShape(circle);
        model.addBodyPart(bp);
        return model;
    }

    @Test
    public void flipXMirrorsTopToBottomAndUndoRestores() {
        Model2D model = modelWithPolygonAndCircle();
        Shape polygon = model.getShapes().get(0);
        // The edit is created before the flip runs, and its undo returns point 2 to its pre-flip y
        // of 0.3.
        Model2D.FlipXUndoable edit = model.new FlipXUndoable();
        model.flipX();
        // flipX negates y and leaves x alone, so point 2 goes from (0.4, 0.3) to (0.4, -0.3).
        assertEquals(-0.3f, polygon.getPoints().get(2).y, EPS);
        assertEquals(0.4f, polygon.getPoints().get(2).x, EPS);

        edit.undo();
        assertEquals(0.3f, polygon.getPoints().get(2).y, EPS);
        edit.redo();
        assertEquals(-0.3f, polygon.getPoints().get(2).y, EPS);
    }

    @Test
    public void flipYMirrorsLeftToRightAndKeepsCircleRadiusPositive() {
        Model2D model = modelWithPolygonAndCircle();
        Shape polygon = model.getShapes().get(0);
        Shape circle = model.getShapes().get(1);
        // flipY negates x, so polygon point 1 goes from (0.4, 0.1) to (-0.4, 0.1) and the circle
        // center from 0.2 to -0.2. The edge stays 0.1 to the right of the center instead of
        // mirroring to -0.3, so edge x minus center x is still +0.1.
        model.flipY();

        assertEquals(-0.4f, polygon.getPoints().get(1).x, EPS);
        Point2D.Float c = circle.getPoints().get(Shape.CIRCLE_CENTER_INDEX);
        Point2D.Float e = circle.getPoints().get(Shape.CIRCLE_EDGE_INDEX);
        assertEquals(-0.2f, c.x, EPS);
        assertEquals(0.1f, e.x - c.x, EPS);
        assertEquals(c.y, e.y, EPS);
        // The bounds follow the flip: x spanned 0.1..0.4 and now spans -0.4..-0.1.
        assertEquals(-0.25f, model.getCenter().x, EPS);
    }

    /**
     * A model, body part or shape set from another keeps its own lists and points, as an undo
     * snapshot must.
     */
    @Test
    public void setCopiesBodyPartsShapesAndPoints() {
        // Each copy is changed after set: a body part is added to the model copy, a shape is added
        // to the part copy, and in the shape copy one point is moved and another removed. None of
        // this may reach the source.
        Model2D source = modelWithPolygonAndCircle();
        Model2D model = new Model2D();
        model.set(source);
        model.addBodyPart(new BodyPart("extra"));
        BodyPart part = new BodyPart("part");
        part.set(source.getBodyParts().get(0));
        part.addShape(new Shape(Shape.ShapeType.POLYGON_SHAPE));
        Shape shape = new Shape();
        shape.set(source.getShapes().get(0));
        shape.getPoints().get(0).setLocation(9f, 9f);
        shape.removePoint(shape.getPoints().get(1));

        // The source still has 1 body part, 2 shapes, 3 polygon points, and its first point still
        // has x 0.1.
        assertEquals(1, source.getBodyParts().size());
        assertEquals(2, source.getBodyParts().get(0).getShapes().size());
        assertEquals(3, source.getShapes().get(0).getPoints().size());
        assertEquals(0.1f, source.getShapes().get(0).getPoints().get(0).x, EPS);
    }

    @Test
    public void boundsOfAModelWithoutShapesAreTheUnitBoxAtTheOrigin() {
        // With no shapes to measure, recomputeCenter gives a width of 1 and a center at (0, 0).
        Model2D model = new Model2D();
        model.recomputeCenter();

        assertEquals(1f, model.getWidth(), EPS);
        assertEquals(0f, model.getCenter().x, EPS);
        assertEquals(0f, model.getCenter().y, EPS);
    }
}
