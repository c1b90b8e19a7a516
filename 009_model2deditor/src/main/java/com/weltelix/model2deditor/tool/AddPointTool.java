package com.weltelix.model2deditor.tool;

import com.weltelix.model2ddata.Shape;
import com.weltelix.model2deditor.Model2DEditorTopComponent;
import com.weltelix.model2deditor.ModelRenderPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.awt.UndoRedo;

/**
 * Adds a point to the selected shape where the mouse is released, on the edge closest to it, and
 * previews the two new edges while the mouse moves.
 */
public class AddPointTool extends Tool {

    /**
     * Wraps the Shape edit so that undo and redo also recompute the model center and repaint, as
     * RemovePointTool's undoable does.
     */
    public class InsertPointUndoable extends AbstractUndoableEdit {
        /**
         * The shape's own edit changes the point list; this one adds the editor's follow-up.
         */
        private final Shape.InsertPointUndoable shapeUndoable;

        public InsertPointUndoable(Shape shape, Point2D.Float point, int index) {
            shapeUndoable = shape.new InsertPointUndoable(point, index);
        }

        @Override
        public void redo() throws CannotRedoException {
            // super.redo throws CannotRedoException when the edit cannot be redone, before the
            // shape is touched.
            super.redo();
            shapeUndoable.redo();
            modelEditor.getModel().recomputeCenter();
            modelEditor.setModelModified();
            modelRenderPanel.repaint();
        }

        @Override
        public void undo() throws CannotUndoException {
            // super.undo throws CannotUndoException when the edit cannot be undone, before the
            // shape is touched.
            super.undo();
            shapeUndoable.undo();
            modelEditor.getModel().recomputeCenter();
            modelEditor.setModelModified();
            modelRenderPanel.repaint();
        }
    }

    private ModelRenderPanel modelRenderPanel;
    private Model2DEditorTopComponent modelEditor;

    // The point under the mouse and the index it would be inserted at; null while the mouse is
    // off the panel or no shape is selected.
    private Point2D.Float newPoint;
    /**
     * Meaningful only while newPoint is not null.
     */
    private int newIndex;

    public AddPointTool(Model2DEditorTopComponent modelEditor, ModelRenderPanel modelRenderPanel) {
        this.modelEditor = modelEditor;
        this.modelRenderPanel = modelRenderPanel;
    }

    @Override
    public void draw(Graphics2D g2d) {
        Shape s = modelEditor.getSelectedShape();
        // Nothing is drawn unless a shape is selected and the mouse is over the panel.
        if (s != null && newPoint != null) {
            // Preview: dashed lines from the new point to the two ends of the edge it splits.
            Point cp = modelRenderPanel.toCanvasCoords(newPoint);
            g2d.setColor(Color.GREEN);
            g2d.setStroke(ModelRenderPanel.stroke1ptDash);
            ArrayList<Point2D.Float> points = s.getPoints();
            if (!points.isEmpty()) {
                // Indices wrap: with 4 points and index 4 (an append), the ends are points 3 and
                // 0; index 0 previews from point 3.
                Point p1 = modelRenderPanel.toCanvasCoords(points.get((newIndex + points.size() - 1) % points.size()));
                Point p2 = modelRenderPanel.toCanvasCoords(points.get(newIndex % points.size()));
                g2d.drawLine(p1.x, p1.y, cp.x, cp.y);
                g2d.drawLine(cp.x, cp.y, p2.x, p2.y);
            }
            g2d.setStroke(ModelRenderPanel.stroke2pt);
            g2d.drawOval(cp.x - 5, cp.y - 5, 10, 10);
        }
    }

    /**
     * Sets the new point from the mouse location, kept inside the model's -0.5..0.5 box, and the
     * index after the nearest edge of the shape. With fewer than two points it is appended.
     */
    private void findInsertion(Shape s, MouseEvent me) {
        Point2D.Float p = modelRenderPanel.toModelCoords(me.getX(), me.getY());
        // Clamped to the box: a mouse at x 0.9 gives 0.5.
        p.x = Math.max(-0.5f, Math.min(0.5f, p.x));
        p.y = Math.max(-0.5f, Math.min(0.5f, p.y));

        ArrayList<Point2D.Float> points = s.getPoints();
        // Default is to append, kept when the shape has fewer than two points.
        int index = points.size();
        if (points.size() >= 2) {
            // The starting 0 is never compared; it is replaced on the first edge.
            double closestDistance = 0;
            for (int i = 0; i < points.size(); i++) {
                Point2D.Float p1 = points.get(i);
                // The last edge closes the shape, from the last point back to point 0.
                Point2D.Float p2 = points.get((i + 1) % points.size());
                // Projection of the point on the edge, limited to the edge's ends.
                double lengthSq = p1.distanceSq(p2);
                // A zero-length edge gives u = 0, so the distance is to p1.
                double u = lengthSq == 0 ? 0
                        : ((p.x - p1.x) * (p2.x - p1.x) + (p.y - p1.y) * (p2.y - p1.y)) / lengthSq;
                // Example: edge (-0.35, -0.1) to (0.35, -0.1), point (0, -0.15): u = 0.245 / 0.49
                // = 0.5, foot (0, -0.1), distance 0.05.
                u = Math.max(0.0, Math.min(1.0, u));
                double dist = p.distance(p1.x + u * (p2.x - p1.x), p1.y + u * (p2.y - p1.y));
                // Strict <: on a tie the earlier edge wins.
                if (i == 0 || dist < closestDistance) {
                    closestDistance = dist;
                    // The point goes between i and i + 1; for the closing edge i + 1 equals the
                    // size, so it is appended.
                    index = i + 1;
                }
            }
        }
        newPoint = p;
        newIndex = index;
    }

    @Override
    public void mouseMoved(MouseEvent me) {
        Shape s = modelEditor.getSelectedShape();
        if (s != null) {
            findInsertion(s, me);
        } else {
            newPoint = null;
        }
        modelRenderPanel.repaint();
    }

    @Override
    public void mouseDragged(MouseEvent me) {
        // Dragging updates the preview just as moving does.
        mouseMoved(me);
    }

    @Override
    public void mouseExited(MouseEvent me) {
        newPoint = null;
        modelRenderPanel.repaint();
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        Shape s = modelEditor.getSelectedShape();
        // Only the left button inserts, and the place is found again from the release location
        // rather than taken from the last move.
        if (me.getButton() == MouseEvent.BUTTON1 && s != null) {
            findInsertion(s, me);
            // The edit is posted first and then applied, as the other tools do.
            InsertPointUndoable undoable = new InsertPointUndoable(s, newPoint, newIndex);
            ((UndoRedo.Manager) modelEditor.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(this, undoable));
            // The same point object the undoable holds is inserted.
            s.insertPoint(newPoint, newIndex);
            modelEditor.getModel().recomputeCenter();
            modelEditor.setModelModified();
            // The next point is a new object, found again on the next move.
            newPoint = null;
            modelRenderPanel.repaint();
        }
    }

    @Override
    public void reset() {
        // Drops the preview so a later activation starts without one.
        newPoint = null;
    }
}
